/*
 * Checks the texts and numbers the collector writes into its three models. The tests call
 * readWlanSignal, readSystemInfo and the phone callbacks directly instead of going through the
 * service. Each test sets up device state with TestDevice and Robolectric shadows, runs one
 * collector entry point, then reads the model fields.
 */
package me.lam.mydevice;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.ServiceState;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowTrafficStats;

import java.net.NetworkInterface;
import java.util.Collections;

import me.lam.mydevice.collector.DeviceInfoCollector;
import me.lam.mydevice.models.MobileSignal;
import me.lam.mydevice.models.SystemInfo;
import me.lam.mydevice.models.WlanSignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the screens rest on, through the collector's own entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorRulesTest {

    private DeviceInfoCollector collector;
    private WlanSignal wlan;
    private MobileSignal mobile;
    private SystemInfo system;

    @Before
    public void setUp() throws Exception {
        collector = TestDevice.collector();
        // The collector hands out the same instances it updates in place, so these references see
        // every later read.
        wlan = (WlanSignal) collector.getSignal(WlanSignal.class);
        mobile = (MobileSignal) collector.getSignal(MobileSignal.class);
        system = (SystemInfo) collector.getSignal(SystemInfo.class);
    }

    @Test
    public void wifiOffAndNotConnectedResetWithAMessage() {
        TestDevice.connectWifi(TestDevice.BSSID);
        TestDevice.wifi().setWifiEnabled(false);
        collector.readWlanSignal();
        assertEquals("<font color='#ff4081'>Wi-Fi is off</font>", wlan.wlanSignalSsid);
        assertEquals(-127, wlan.wlanSignalWifiStrengthDbmInt);
        assertNull(wlan.wlanSignalIp);

        TestDevice.wifi().setWifiEnabled(true);
        TestDevice.activeNetwork(ConnectivityManager.TYPE_MOBILE);
        collector.readWlanSignal();
        assertEquals("<font color='#ff4081'>Wi-Fi is not connected</font>", wlan.wlanSignalSsid);

        TestDevice.activeNetwork(-1);
        // Cleared by hand to show that, with no active network at all, the not-connected message
        // is written again.
        wlan.wlanSignalSsid = null;
        collector.readWlanSignal();
        assertEquals("<font color='#ff4081'>Wi-Fi is not connected</font>", wlan.wlanSignalSsid);
    }

    @Test
    public void channelFollowsTheFrequency() {
        // 5180 MHz gives (5180 - 5000) / 5 = 36; 4000 MHz lies outside the channel bands and gives
        // -1.
        int[][] cases = {{5180, 36}, {4000, -1}};
        for (int[] c : cases) {
            shadowOf(TestDevice.connectWifi(TestDevice.BSSID)).setFrequency(c[0]);
            collector.readWlanSignal();
            assertEquals(c[0] + " MHz", wlan.wlanSignalFrequency);
            assertEquals(String.valueOf(c[1]), wlan.wlanSignalChannel);
            assertEquals(c[1], wlan.wlanSignalChannelInt);
        }
        // A frequency of -1 makes both texts read "Unknown" while the channel number stays -1.
        shadowOf(TestDevice.connectWifi(TestDevice.BSSID)).setFrequency(-1);
        collector.readWlanSignal();
        assertEquals("Unknown", wlan.wlanSignalFrequency);
        assertEquals("Unknown", wlan.wlanSignalChannel);
        assertEquals(-1, wlan.wlanSignalChannelInt);
    }

    /**
     * Passing -1 for protocol or group cipher leaves that set empty.
     */
    private String encryption(int keyManagement, int protocol, int groupCipher) {
        WifiConfiguration config = new WifiConfiguration();
        // Marked current so the collector takes this configuration as the connected network's.
        config.status = WifiConfiguration.Status.CURRENT;
        config.allowedKeyManagement.set(keyManagement);
        if (protocol >= 0) {
            config.allowedProtocols.set(protocol);
        }
        if (groupCipher >= 0) {
            config.allowedGroupCiphers.set(groupCipher);
        }
        int id = TestDevice.wifi().addNetwork(config);
        collector.readWlanSignal();
        // Removed after each read so the next case sees only its own configuration.
        TestDevice.wifi().removeNetwork(id);
        return wlan.wlanSignalEncryption;
    }

    @Test
    public void encryptionOfTheCurrentNetwork() {
        TestDevice.connectWifi(TestDevice.BSSID);
        collector.readWlanSignal();
        // With no configured network marked current, the field stays null.
        assertNull(wlan.wlanSignalEncryption);
        // A WEP group cipher under no key management reads "WEP"; no key management with any other
        // cipher reads "Open".
        assertEquals("WEP", encryption(WifiConfiguration.KeyMgmt.NONE, -1, WifiConfiguration.GroupCipher.WEP40));
        assertEquals("Open", encryption(WifiConfiguration.KeyMgmt.NONE, -1, WifiConfiguration.GroupCipher.CCMP));
        // The RSN protocol turns WPA_EAP into "WPA2"; WPA_EAP alone keeps its own name.
        assertEquals("WPA2", encryption(WifiConfiguration.KeyMgmt.WPA_EAP, WifiConfiguration.Protocol.RSN, -1));
        assertEquals("WPA-EAP", encryption(WifiConfiguration.KeyMgmt.WPA_EAP, -1, -1));
        assertEquals("IEEE8021X", encryption(WifiConfiguration.KeyMgmt.IEEE8021X, -1, -1));
        // WPA_PSK reads "WPA" only together with the WPA protocol; without it the expected text is
        // "Open".
        assertEquals("WPA", encryption(WifiConfiguration.KeyMgmt.WPA_PSK, WifiConfiguration.Protocol.WPA, -1));
        assertEquals("Open", encryption(WifiConfiguration.KeyMgmt.WPA_PSK, -1, -1));
    }

    @Test
    public void hiddenMacFallsBackToTheInterface() throws Exception {
        // The collector is expected to replace this MAC with the wlan0 interface's hardware
        // address in upper-case colon form. If no wlan0 exists the MAC stays as set, and if wlan0
        // has no address the text is empty.
        shadowOf(TestDevice.connectWifi(TestDevice.BSSID)).setMacAddress("02:00:00:00:00:00");
        collector.readWlanSignal();
        String expected = "02:00:00:00:00:00";
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                byte[] mac = networkInterface.getHardwareAddress();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; mac != null && i < mac.length; i++) {
                    // Formatter prints a negative byte as unsigned, so each byte always gives
                    // exactly two hex digits.
                    sb.append(String.format(i == 0 ? "%02X" : ":%02X", mac[i]));
                }
                expected = sb.toString();
            }
        }
        assertEquals(expected, wlan.wlanSignalMac);
    }

    @Test
    public void signalStrengthPerNetworkKind() {
        collector.onSignalStrengthsChanged(Signals.gsm(20));
        // For GSM, 2 * 20 - 113 = -73 dBm, shown together with the ASU.
        assertEquals("-73 dBm * 20 ASU", mobile.mobileSignalNetStrength);

        collector.onSignalStrengthsChanged(Signals.lte(-100));
        assertEquals(-100, mobile.mobileSignalNetStrengthDbmInt);
        // LTE ASU is dBm + 140: -100 + 140 = 40.
        assertEquals(40, mobile.mobileSignalNetStrengthAsuInt);

        // CDMA keeps the lower dBm and the lower of the two levels.
        collector.onSignalStrengthsChanged(Signals.cdma(-80, -90, -90, 6));
        assertEquals("-90 dBm * 2 ASU", mobile.mobileSignalNetStrength);
        collector.onSignalStrengthsChanged(Signals.cdma(-120, -160, -70, 6));
        assertEquals("-70 dBm * 8 ASU", mobile.mobileSignalNetStrength);

        collector.onSignalStrengthsChanged(Signals.gsm(99));
        // 99 ASU means no GSM reading, so the model falls back to its no-reading marks and drops
        // the text.
        assertEquals(-1, mobile.mobileSignalNetStrengthDbmInt);
        assertEquals(99, mobile.mobileSignalNetStrengthAsuInt);
        assertNull(mobile.mobileSignalNetStrength);
    }

    @Test
    public void cellTexts() {
        GsmCellLocation gsm = new GsmCellLocation();
        gsm.setLacAndCid(4321, 123456789);
        gsm.setPsc(7);
        shadowOf(TestDevice.phone()).setCellLocation(gsm);
        collector.onCellLocationChanged();
        // 123456789 is 0x75BCD15; its low 16 bits, 0xCD15, give the short CID of 52501.
        assertEquals("52501 (short CID)\n123456789 (long CID)\n4321 (LAC)\n7 (PSC)", mobile.mobileSignalCell);

        CdmaCellLocation cdma = new CdmaCellLocation();
        cdma.setCellLocationData(3, 100, Integer.MAX_VALUE, 10, 20);
        shadowOf(TestDevice.phone()).setCellLocation(cdma);
        collector.onCellLocationChanged();
        // The longitude given as Integer.MAX_VALUE gets no line in the expected text.
        assertEquals("10 (SID)\n20 (NID)\n3 (BID)\n100 (latitude)", mobile.mobileSignalCell);

        CellInfo lte = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(1234).setPci(5).setTac(77).build()).build();
        shadowOf(TestDevice.phone()).setAllCellInfo(Collections.singletonList(lte));
        collector.onCellInfoChanged();
        // Registered LTE cell info replaces the CDMA text with CI, PCI and TAC lines.
        assertEquals("1234 (CI)\n5 (PCI)\n77 (TAC)", mobile.mobileSignalCell);
    }

    @Test
    public void outOfServiceResetsTheMobileSignal() {
        // A real reading comes first, so the reset can be seen to clear it.
        collector.onSignalStrengthsChanged(Signals.gsm(20));
        ServiceState out = new ServiceState();
        out.setState(ServiceState.STATE_OUT_OF_SERVICE);
        collector.onServiceStateChanged(out);
        assertEquals("<font color='#ff4081'>Unknown or no signal</font>", mobile.mobileSignalNetOperator);
        assertEquals(-1, mobile.mobileSignalNetStrengthDbmInt);
        assertEquals(99, mobile.mobileSignalNetStrengthAsuInt);
        assertNull(mobile.mobileSignalRoaming);

        shadowOf(TestDevice.phone()).setCellLocation(new GsmCellLocation());
        collector.onCellLocationChanged();
        // A GsmCellLocation with no LAC or CID set gives no cell text.
        assertNull(mobile.mobileSignalCell);
    }

    @Test
    public void batteryAndTrafficTexts() {
        // Level 9 of scale 20 is 45%. A temperature of 325 in tenths is 32.5 °C, and 32.5 * 9 / 5
        // + 32 = 90.5 °F.
        TestDevice.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 20)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 325).putExtra(BatteryManager.EXTRA_VOLTAGE, 3800)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion"));
        // 1572864 bytes / 1024 = 1536 KB, which is 1.5 MB and shows as 1 MB; the upload counter of
        // -1 reads "Unknown".
        ShadowTrafficStats.setMobileRxBytes(1572864);
        ShadowTrafficStats.setMobileTxBytes(-1);
        collector.readSystemInfo();
        assertEquals("45%", system.systemInfoBatteryCapacity);
        assertEquals("32.5 °C (90.5 °F)", system.systemInfoBatteryTemp);
        assertEquals("3800 mV", system.systemInfoBatteryVoltage);
        assertEquals("Charging (USB)", system.systemInfoBatteryStatus);
        assertEquals("Li-ion", system.systemInfoBatteryTech);
        assertEquals("1,536.000 KB * 1 MB", system.systemInfoMobileDownload);
        assertEquals("Unknown", system.systemInfoMobileUpload);

        TestDevice.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        collector.readSystemInfo();
        assertEquals("Discharging", system.systemInfoBatteryStatus);
    }
}
