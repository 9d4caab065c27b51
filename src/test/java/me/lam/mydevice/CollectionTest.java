/*
 * Starts MainService under Robolectric and checks that it feeds the collector. A monitor thread
 * must run, exactly one connectivity receiver and a phone listener must be registered, and posted
 * models must reach a subscriber. Destroying the service must undo all three. A second test calls
 * the phone listener's data callbacks directly and checks that each one writes only its own field.
 * The models are the collector's shared instances, so the assertions read their fields right after
 * each callback.
 */
package me.lam.mydevice;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import me.lam.mydevice.collector.DeviceInfoCollector;
import me.lam.mydevice.models.BaseObject;
import me.lam.mydevice.models.MobileSignal;
import me.lam.mydevice.models.SystemInfo;
import me.lam.mydevice.models.WlanSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

    /** Collects what the service posts on the collector's bus. */
    public static class Subscriber {
        /**
         * Filled as posts are delivered; the test reads it only after idling the main looper.
         */
        final List<BaseObject> events = new ArrayList<>();

        public void onEventMainThread(BaseObject object) {
            events.add(object);
        }
    }

    @Test
    public void serviceFeedsTheBusUntilDestroyed() throws Exception {
        Subscriber subscriber = new Subscriber();
        DeviceInfoCollector collector = TestDevice.collector();
        collector.getReporter().register(subscriber);
        TestDevice.connectWifi(TestDevice.BSSID);

        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        MainService service = controller.get();
        // Read by reflection, so renaming the private monitorThread field breaks this test.
        Field thread = MainService.class.getDeclaredField("monitorThread");
        thread.setAccessible(true);
        Thread monitor = (Thread) thread.get(service);
        assertTrue(monitor.isAlive());
        assertEquals(1, shadowOf(TestDevice.app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        MobileSignal mobile = (MobileSignal) collector.getSignal(MobileSignal.class);
        shadowOf(TestDevice.phone()).setSignalStrength(Signals.gsm(20));
        TestDevice.idleMainLooper();
        // For GSM at 20 ASU, 2 * 20 - 113 = -73 dBm; the listener's update becomes visible only
        // after the main looper has run.
        assertEquals(-73, mobile.mobileSignalNetStrengthDbmInt);

        // Collection happens on the monitor thread, so the test polls for up to ten seconds and
        // idles the main looper every 50 ms to deliver the posts.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !(has(subscriber, SystemInfo.class) && has(subscriber, WlanSignal.class))) {
            Thread.sleep(50);
            TestDevice.idleMainLooper();
        }
        assertTrue(has(subscriber, SystemInfo.class));
        assertTrue(has(subscriber, WlanSignal.class));

        controller.destroy();
        assertFalse(monitor.isAlive());
        assertNull(thread.get(service));
        shadowOf(TestDevice.phone()).setSignalStrength(Signals.gsm(10));
        TestDevice.idleMainLooper();
        // After destroy the listener is gone: 10 ASU would give 2 * 10 - 113 = -93 dBm, yet the
        // old -73 remains.
        assertEquals(-73, mobile.mobileSignalNetStrengthDbmInt);
        assertTrue(shadowOf(TestDevice.app()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
    }

    @Test
    public void dataCallbacksReachTheirOwnHandlers() throws Exception {
        DeviceInfoCollector collector = TestDevice.collector();
        MobileSignal mobile = (MobileSignal) collector.getSignal(MobileSignal.class);
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class).create();
        shadowOf(TestDevice.phone()).setDataState(TelephonyManager.DATA_CONNECTED);
        TestDevice.activeNetwork(-1);
        PhoneStateListener listener = shadowOf(TestDevice.phone()).getListener();
        // Cleared so the next assertion shows that a connection change leaves the IP alone.
        mobile.mobileSignalIp = null;

        // A connection change updates the data state; only data activity refreshes the mobile IP.
        listener.onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("Connected", mobile.mobileSignalDataState);
        assertNull(mobile.mobileSignalIp);
        listener.onDataActivity(TelephonyManager.DATA_ACTIVITY_IN);
        // With no active network set above, data activity writes the not-connected text.
        assertEquals("Not connected to the internet", mobile.mobileSignalIp);
        controller.destroy();
    }

    private static boolean has(Subscriber subscriber, Class<?> type) {
        for (BaseObject event : subscriber.events) {
            // isInstance also counts subclasses of the requested type.
            if (type.isInstance(event)) {
                return true;
            }
        }
        return false;
    }
}
