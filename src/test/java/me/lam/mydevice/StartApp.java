/*
 * Builds a device state through shadows and launches the app the way Android would, then walks the
 * pages for a person to look at, so it asserts nothing. runFor alternates real sleeps with virtual
 * main-looper time, so work on the service's own thread and the UI updates it posts both move on.
 * For each page the visible TextViews are printed by a depth-first walk, and the decor view is
 * drawn into a bitmap. Stack traces go to a log file, while page output goes to the untouched
 * standard output.
 */
package me.lam.mydevice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way its host does: permissions granted as at install, MainActivity launched,
 * the service it starts created, the main looper turned. Then opens each page through the menu,
 * prints the texts it shows and saves a PNG of it under target/screens/.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Menu ids in visiting order; each id's resource entry name also names its PNG, such as
     * page_system_info.png.
     */
    private static final int[] PAGES = {R.id.page_system_info, R.id.page_wlan_signal, R.id.page_wlan_signal_dial_chart,
            R.id.page_mobile_signal, R.id.page_mobile_signal_dial_chart, R.id.page_settings};

    @Test
    public void start() throws Exception {
        // A path relative to the working directory; mkdirs makes the folder on a first run and
        // does nothing when it is already there.
        File screens = new File("target/screens");
        screens.mkdirs();
        PrintStream console = System.out;
        // The collector's on-device-only reads (/system/bin/cat, hidden fields) print stack traces.
        System.setErr(new PrintStream(new FileOutputStream(new File(screens, "stderr.log")), true));

        // The installer grants what the manifest asks for to an app targeting SDK 22.
        String[] permissions = TestDevice.app().getPackageManager()
                .getPackageInfo(TestDevice.app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(TestDevice.app()).grantPermissions(permissions);
        // The device: connected to an access point, on a GSM network, on battery.
        TestDevice.connectWifi(TestDevice.BSSID);
        shadowOf(TestDevice.phone()).setNetworkOperatorName("Example Mobile");
        shadowOf(TestDevice.phone()).setNetworkOperator("00101");
        shadowOf(TestDevice.phone()).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(TestDevice.phone()).setDeviceId("356938035643809");
        GsmCellLocation cell = new GsmCellLocation();
        // LAC 4321 and cell id 1234 for the GSM cell the phone reports.
        cell.setLacAndCid(4321, 1234);
        shadowOf(TestDevice.phone()).setCellLocation(cell);
        // Sticky, so a receiver registered later still gets this state at once. By
        // BatteryManager's units this is 80 of 100, 31.0 °C (tenths of a degree), 4100 mV, and a
        // plug value of 0, meaning on battery.
        TestDevice.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 310).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0).putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // The service is built from the intent the activity started, so it is created and started
        // with whatever that intent carries; startCommand passes flags 0 and start id 1.
        Intent serviceIntent = shadowOf(TestDevice.app()).getNextStartedService();
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, serviceIntent)
                .create().startCommand(0, 1);
        // The signal is set only after the service is running, and the three seconds that follow
        // give it time to reach the collector and the pages.
        shadowOf(TestDevice.phone()).setSignalStrength(Signals.gsm(14));
        runFor(3000);

        for (int page : PAGES) {
            // The boolean result is ignored here, unlike in ScreensTest, so an unhandled id would
            // just print the previous page again.
            shadowOf(activity.get()).clickMenuItem(page);
            runFor(1000);
            console.println("== " + activity.get().getTitle());
            View decor = activity.get().getWindow().getDecorView();
            printTexts(console, activity.get().findViewById(android.R.id.content));
            // The bitmap takes the decor's laid-out size, and NATIVE graphics mode makes draw
            // paint real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(screens, activity.get().getResources().getResourceEntryName(page) + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            console.println("   saved " + png.getPath());
        }

        // The activity finishes before being driven down through pause, stop and destroy. The
        // service is destroyed only if the app asked for it to be stopped, as
        // getNextStoppedService shows.
        activity.get().finish();
        activity.pause().stop().destroy();
        if (shadowOf(TestDevice.app()).getNextStoppedService() != null) {
            service.destroy();
        }
    }

    /** Turns the main looper for that long while the service's thread runs. */
    private static void runFor(long millis) throws InterruptedException {
        // Steps of 100 ms each: runFor(3000) makes 30 steps, advancing both wall time and looper
        // time by three seconds. A length that is not a multiple of 100 rounds up to the next
        // step.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(PrintStream console, View view) {
        // isShown is false when the view or any ancestor is not visible, so texts on hidden views
        // are skipped.
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            // Views without an id print with no name; newlines in the text become " | ", so each
            // view stays on one output line.
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
            console.println("   " + name + (text == null ? "" : text.toString().replace("\n", " | ")));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(console, ((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
