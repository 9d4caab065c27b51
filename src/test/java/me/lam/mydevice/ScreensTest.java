/*
 * Checks that each page of MainActivity shows what the collector posts. Each test first resets the
 * collector singleton through TestDevice.collector, then builds and resumes the activity, so
 * whatever collector the activity obtains from the singleton is the one held here. Tests set
 * device state through Robolectric shadows, open a page by clicking its menu item, call a
 * collector read method directly and idle the main looper so the posted update reaches the views.
 * Some tests read before opening the page and others after, so a page must show both values posted
 * later and the last values posted before it existed.
 */
package me.lam.mydevice;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import me.lam.mydevice.collector.DeviceInfoCollector;
import me.lam.mydevice.fragments.MobileSignalDialChartFragment;
import me.lam.mydevice.fragments.MobileSignalFragment;
import me.lam.mydevice.fragments.SettingsFragment;
import me.lam.mydevice.fragments.SystemInfoFragment;
import me.lam.mydevice.fragments.WlanSignalDialChartFragment;
import me.lam.mydevice.fragments.WlanSignalFragment;
import me.lam.mydevice.views.GaugeView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pages of MainActivity, opened through its menu, showing what the collector posts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private DeviceInfoCollector collector;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        collector = TestDevice.collector();
        // setup drives create, start, postCreate, resume and visible, so menus and the first
        // fragment exist when a test starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private Fragment open(int pageId) {
        // clickMenuItem returns false when no handler consumed the item, which fails the test here
        // instead of later on a missing view.
        assertTrue(shadowOf(activity).clickMenuItem(pageId));
        // Commits the fragment replace at once instead of waiting for the looper, so
        // findFragmentById sees the new page.
        activity.getFragmentManager().executePendingTransactions();
        TestDevice.idleMainLooper();
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private String text(int id) {
        // The cast assumes the id belongs to a TextView on the current page; another view type
        // throws ClassCastException.
        CharSequence text = ((TextView) activity.findViewById(id)).getText();
        return text == null ? null : text.toString();
    }

    /**
     * The needle position lives only in GaugeView's private field value, so it is read by
     * reflection after the looper has run any posted update.
     */
    private static double needle(View gauge) throws Exception {
        TestDevice.idleMainLooper();
        Field value = GaugeView.class.getDeclaredField("value");
        value.setAccessible(true);
        return value.getDouble(gauge);
    }

    @Test
    public void launchStartsServiceWritesDefaultAndShowsSystemInfo() {
        // Launching the activity is expected to start MainService; getNextStartedService consumes
        // that intent from the shadow's queue.
        Intent started = shadowOf(TestDevice.app()).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        // getBoolean falls back to false, so true proves the activity wrote the default of true at
        // launch.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(MainActivity.KEY_KEEP_SCREEN_ON, false));
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof SystemInfoFragment);

        collector.readSystemInfo();
        TestDevice.idleMainLooper();
        assertEquals(Build.MANUFACTURER, text(R.id.systemInfoManufacturerTextView));
        assertEquals(Build.PRODUCT + " / " + Build.MODEL, text(R.id.systemInfoDeviceModelTextView));
        assertTrue(text(R.id.systemInfoScreenWidthTextView).endsWith(" px"));
        // Uptime in a form such as "0 days 00:00:05": a day count, then hours, minutes and seconds
        // of two digits each.
        assertTrue(text(R.id.systemInfoSystemUptimeTextView).matches("\\d+ days \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void eachMenuItemShowsItsPage() {
        // The three arrays are parallel: index i pairs a menu id with the fragment class and title
        // it must produce. System info comes last, so the loop also returns to the starting page.
        int[] pages = {R.id.page_wlan_signal, R.id.page_wlan_signal_dial_chart, R.id.page_mobile_signal,
                R.id.page_mobile_signal_dial_chart, R.id.page_settings, R.id.page_system_info};
        Class<?>[] fragments = {WlanSignalFragment.class, WlanSignalDialChartFragment.class, MobileSignalFragment.class,
                MobileSignalDialChartFragment.class, SettingsFragment.class, SystemInfoFragment.class};
        String[] titles = {"Wi-Fi", "Wi-Fi gauge", "Mobile", "Mobile gauge", "Settings", "System info"};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(fragments[i], open(pages[i]).getClass());
            assertEquals(titles[i], activity.getTitle().toString());
        }
    }

    @Test
    public void settingsListThePreferenceAndTurningItOffClearsTheFlag() {
        PreferenceFragment settings = (PreferenceFragment) open(R.id.page_settings);
        android.preference.CheckBoxPreference keepScreenOn =
                (android.preference.CheckBoxPreference) settings.findPreference(MainActivity.KEY_KEEP_SCREEN_ON);
        assertEquals("Keep the screen on", keepScreenOn.getTitle().toString());
        assertTrue(keepScreenOn.isChecked());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // Writes false to the preference; the window flag changes only once the activity has been
        // paused and resumed, which the next line does.
        keepScreenOn.setChecked(false);
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void wifiPageShowsTheConnection() {
        TestDevice.connectWifi(TestDevice.BSSID);
        open(R.id.page_wlan_signal);
        collector.readWlanSignal();
        TestDevice.idleMainLooper();
        assertEquals("Home", text(R.id.wlanSignalSsidTextView));
        assertEquals(TestDevice.BSSID, text(R.id.wlanSignalBssidTextView));
        // The MAC, 72 Mbps, -67 dBm and addresses come from TestDevice.connectWifi. The 86400 s
        // DHCP lease shows as 24:00:00, and 2437 MHz shows as channel 6.
        assertEquals("a0:b1:c2:d3:e4:f5", text(R.id.wlanSignalMacTextView));
        assertEquals("72 * Mbps", text(R.id.wlanSignalWifiSpeedTextView));
        assertEquals("-67 dBm", text(R.id.wlanSignalWifiStrengthTextView));
        // The vendor name depends on the BSSID; wifiVendorFallsBackToUnknown passes a different
        // one and gets "Unknown".
        assertEquals("Apple, Inc.", text(R.id.wlanSignalManufacturerTextView));
        assertEquals("192.168.1.10", text(R.id.wlanSignalIpTextView));
        assertEquals("255.255.255.0", text(R.id.wlanSignalNetmaskTextView));
        assertEquals("192.168.1.1", text(R.id.wlanSignalGatewayTextView));
        assertEquals("192.168.1.1", text(R.id.wlanSignalDhcpServerTextView));
        assertEquals("8.8.8.8", text(R.id.wlanSignalDns1TextView));
        assertEquals("8.8.4.4", text(R.id.wlanSignalDns2TextView));
        assertEquals("24:00:00 (hh:mm:ss)", text(R.id.wlanSignalDhcpLeaseTextView));
        assertEquals("2437 MHz", text(R.id.wlanSignalFrequencyTextView));
        assertEquals("6", text(R.id.wlanSignalChannelTextView));
    }

    @Test
    public void wifiVendorFallsBackToUnknown() {
        // The collector is read before the page opens, so the page has to pick up the values
        // already posted.
        TestDevice.connectWifi("12:34:56:78:9a:bc");
        collector.readWlanSignal();
        open(R.id.page_wlan_signal);
        assertEquals("Unknown", text(R.id.wlanSignalManufacturerTextView));
    }

    @Test
    public void mobilePageShowsTheNetwork() {
        // The operator name carries HTML tags, and the page shows only "Carrier", so the markup
        // does not reach the text.
        shadowOf(TestDevice.phone()).setNetworkOperatorName("<b>Carrier</b>");
        shadowOf(TestDevice.phone()).setNetworkCountryIso("de");
        shadowOf(TestDevice.phone()).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(TestDevice.phone()).setIsNetworkRoaming(true);
        open(R.id.page_mobile_signal);
        collector.onSignalStrengthsChanged(Signals.gsm(20));
        TestDevice.idleMainLooper();
        assertEquals("Carrier", text(R.id.mobileSignalNetOperatorTextView));
        // 20 ASU shows as -73 dBm, which fits dBm = 2 × ASU − 113: 2 × 20 − 113 = −73.
        assertEquals("-73 dBm * 20 ASU", text(R.id.mobileSignalNetStrengthTextView));
        assertEquals("Roaming", text(R.id.mobileSignalRoamingTextView));
        assertEquals("GSM", text(R.id.mobileSignalPhoneTypeTextView));
        assertEquals("de", text(R.id.mobileSignalCountryCodeTextView));
    }

    @Test
    public void wifiGaugeMovesTheNeedle() throws Exception {
        TestDevice.connectWifi(TestDevice.BSSID);
        collector.readWlanSignal();
        open(R.id.page_wlan_signal_dial_chart);
        View gauge = activity.findViewById(R.id.wlanSignalWifiStrengthDbmIntGaugeView);
        // For -67 dBm the needle is at 33, and the converter below turns 33 back into "-67".
        assertEquals(33.0, needle(gauge), 0.0);
        assertEquals("-67", text(R.id.wlanSignalWifiStrengthDbmIntTextView));
        assertEquals("6", text(R.id.wlanSignalChannelIntTextView));
        assertEquals("Channel", text(R.id.wlanSignalChannelUnitTextView));
        Field converter = GaugeView.class.getDeclaredField("labelConverter");
        converter.setAccessible(true);
        // The gauge's labels come from a private converter; getLabelFor is called with 33 and 80.
        assertEquals("-67", ((GaugeView.LabelConverter) converter.get(gauge)).getLabelFor(33, 80));

        // The same WifiInfo object was handed to the WifiManager shadow, so changing its RSSI
        // changes the next reading. At -10 dBm the needle rests at 80, the same figure passed to
        // getLabelFor above.
        shadowOf(TestDevice.wifi().getConnectionInfo()).setRssi(-10);
        collector.readWlanSignal();
        assertEquals(80.0, needle(gauge), 0.0);

        // With Wi-Fi off the needle drops to 0 and the numeric texts are hidden, not blanked.
        TestDevice.wifi().setWifiEnabled(false);
        collector.readWlanSignal();
        assertEquals(0.0, needle(gauge), 0.0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wlanSignalWifiStrengthDbmIntTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.wlanSignalChannelIntTextView).getVisibility());
    }

    @Test
    public void mobileGaugeMovesTheNeedle() throws Exception {
        open(R.id.page_mobile_signal_dial_chart);
        View gauge = activity.findViewById(R.id.mobileSignalNetStrengthDbmIntGaugeView);
        // 14 ASU is -85 dBm by the rule traced in mobilePageShowsTheNetwork, and the needle is
        // expected at 25.
        collector.onSignalStrengthsChanged(Signals.gsm(14));
        assertEquals(25.0, needle(gauge), 0.0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mobileSignalNetStrengthDbmIntTextView).getVisibility());
        assertEquals("14", text(R.id.mobileSignalNetStrengthAsuIntTextView));

        // 99 is the GSM signal value Android uses for an unknown reading, so the needle returns to
        // 0 and both numbers are hidden.
        collector.onSignalStrengthsChanged(Signals.gsm(99));
        assertEquals(0.0, needle(gauge), 0.0);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mobileSignalNetStrengthDbmIntTextView).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mobileSignalNetStrengthAsuIntTextView).getVisibility());
    }
}
