/*
 * Finds the Wi-Fi MAC address as a string. getMacAddress uses the address WifiInfo reports unless
 * it is 02:00:00:00:00:00. In that case it tries the wlan0 network interface, then the wlan0 sysfs
 * file but only while Wi-Fi is enabled, and otherwise returns 02:00:00:00:00:00 itself.
 */
package me.lam.mydevice.util;

import android.annotation.SuppressLint;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public final class MacAddress {

    // Returns the wlan0 hardware address as colon-separated hex, "" if it has none, or null if not found.
    private static String readWlan0Mac() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")){
                    continue;
                }
                byte[] macBytes = networkInterface.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }
                StringBuilder mac = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits and a colon; %X treats a Byte as
                    // unsigned, so -1 gives "FF:".
                    mac.append(String.format("%02X:", b));
                }

                // An empty address leaves the builder empty, and the check avoids deleting at
                // index -1.
                if (mac.length() > 0) {
                    mac.deleteCharAt(mac.length() - 1);
                }
                return mac.toString();
            }
        } catch (Exception ex) {
            // Any failure while listing interfaces is printed, and the method falls through to
            // null, as when no wlan0 exists.
            ex.printStackTrace();
        }
        return null;
    }

    @SuppressLint("HardwareIds")
    public static String getMacAddress(WifiManager wifiManager) {
        String mac = null;

        WifiInfo connectionInfo = wifiManager.getConnectionInfo();

        if (TextUtils.equals(connectionInfo.getMacAddress(), "02:00:00:00:00:00")) {
            String macStr = readWlan0Mac();
            // An empty string from an interface with no hardware address counts as found, so it is
            // returned and the file is not read.
            if (macStr != null) {
                mac = macStr;
            } else {
                // The sysfs file is read only while Wi-Fi is enabled; a read failure returns the
                // fixed address instead.
                if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    try {
                        mac = readMacFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mac = "02:00:00:00:00:00";
                    }
                } else {
                    mac = "02:00:00:00:00:00";
                }
            }

        } else {
            mac = connectionInfo.getMacAddress();
        }

        return mac;
    }

    /**
     * Reads the MAC address from the wlan0 sysfs entry.
     */
    private static String readMacFile() throws IOException {
        String path = "/sys/class/net/wlan0/address";
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        StringBuilder result = new StringBuilder();
        int d;
        while ((d = fis.read()) != -1) {
            // Each byte maps to one char, which suits the ASCII text of the file.
            result.append((char) d);
        }
        // Returned as read, without trimming, so any line ending in the file stays in the result.
        String macStr = result.toString();
        fis.close();
        return macStr;
    }

}
