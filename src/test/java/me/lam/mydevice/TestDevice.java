/*
 * Static helpers that put the shadowed phone in known states, shared by the tests and StartApp.
 * collector swaps in a fresh singleton and grants permissions before building it. connectWifi
 * turns Wi-Fi on, makes Wi-Fi the active network and installs one WifiInfo and one DhcpInfo with
 * matching addresses. The returned WifiInfo is the object the WifiManager shadow hands out, so
 * callers can change readings on it later. idleMainLooper runs the work a test's calls have
 * posted.
 */
package me.lam.mydevice;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;

import me.lam.mydevice.collector.DeviceInfoCollector;

import static org.robolectric.Shadows.shadowOf;

/**
 * Sets the device state through Robolectric's shadows, as a phone would report it.
 */
public final class TestDevice {

    /**
     * The default access point; ScreensTest expects its prefix to show "Apple, Inc." as the
     * vendor.
     */
    public static final String BSSID = "60:8b:0e:12:34:56";

    private TestDevice() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new collector for each test, with the manifest's permissions granted as at install. */
    public static DeviceInfoCollector collector() throws Exception {
        // Clears the private static singleton, so getInstance below builds a new collector for
        // this test's Application instead of returning one left by an earlier test.
        Field instance = DeviceInfoCollector.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Granted before the collector is built, so it exists with these permissions already in
        // place.
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return DeviceInfoCollector.getInstance(app());
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    public static TelephonyManager phone() {
        return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void activeNetwork(int type) {
        // A negative type means no active network: null is installed as the active NetworkInfo.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Wi-Fi on and connected to "Home" at -67 dBm on 2437 MHz, addresses from DHCP. */
    public static WifiInfo connectWifi(String bssid) {
        wifi().setWifiEnabled(true);
        activeNetwork(ConnectivityManager.TYPE_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setMacAddress("a0:b1:c2:d3:e4:f5");
        shadowOf(info).setRssi(-67);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setFrequency(2437);
        try {
            shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 10}));
        } catch (UnknownHostException e) {
            throw new AssertionError(e);
        }
        shadowOf(wifi()).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0A01A8C0;     // 192.168.1.10
        dhcp.netmask = 0x00FFFFFF;       // 255.255.255.0
        dhcp.gateway = 0x0101A8C0;       // 192.168.1.1
        dhcp.serverAddress = 0x0101A8C0;
        dhcp.dns1 = 0x08080808;
        dhcp.dns2 = 0x04040808;          // 8.8.4.4
        // In seconds: 86400 s is the 24:00:00 lease that ScreensTest expects.
        dhcp.leaseDuration = 86400;
        shadowOf(wifi()).setDhcpInfo(dhcp);
        return info;
    }

    public static void idleMainLooper() {
        // Runs what is queued on the main looper now; work on other threads is not waited for.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
