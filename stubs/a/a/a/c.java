// Stand-in for the event bus the app calls under its obfuscated name a.a.a.c. It hands on to
// de.greenrobot:eventbus 2.4.0: subscribers get events in public onEventMainThread(Type) methods.
package a.a.a;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

public class c {

    /** The bus builder. */
    public static class Builder {
        private final EventBusBuilder builder = EventBus.builder();

        /** logNoSubscriberMessages */
        public Builder a(boolean log) {
            builder.logNoSubscriberMessages(log);
            return this;
        }

        /** sendNoSubscriberEvent */
        public Builder b(boolean send) {
            builder.sendNoSubscriberEvent(send);
            return this;
        }

        /** build */
        public c a() {
            return new c(builder.build());
        }
    }

    private final EventBus bus;

    private c(EventBus bus) {
        this.bus = bus;
    }

    /** builder */
    public static Builder a() {
        return new Builder();
    }

    /** register */
    public void a(Object subscriber) {
        bus.register(subscriber);
    }

    /** unregister */
    public void b(Object subscriber) {
        bus.unregister(subscriber);
    }

    /** post */
    public void c(Object event) {
        bus.post(event);
    }
}
