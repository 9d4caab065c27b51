/*
 * Holds the Wi-Fi page's readings as display strings, plus the strength in dBm and the channel as
 * numbers. The constructor and reset share one field-by-field clear, so a new object starts at the
 * no-reading values rather than at zero.
 */
package me.lam.mydevice.models;

/**
 * Wi-Fi screen's model. -127 dBm and channel -1 mean no reading; wlanSignalSsid is shown as HTML.
 */
public class WlanSignal extends BaseObject {

    public String wlanSignalSsid;
    public String wlanSignalBssid;
    public String wlanSignalMac;
    public String wlanSignalWifiSpeed;
    public String wlanSignalWifiStrength;
    public String wlanSignalHidden;
    public String wlanSignalManufacturer;
    public String wlanSignalIp;
    public String wlanSignalNetmask;
    public String wlanSignalGateway;
    public String wlanSignalDhcpServer;
    public String wlanSignalDns1;
    public String wlanSignalDns2;
    public String wlanSignalDhcpLease;
    /**
     * Stays null when no configured network is marked as the current one.
     */
    public String wlanSignalEncryption;
    public String wlanSignalFrequency;
    public String wlanSignalChannel;
    public String wlanSignalExternalIp;
    public int wlanSignalWifiStrengthDbmInt;
    /**
     * Also -1 when the frequency lies outside the channel bands (4000 MHz, for example) or is
     * unknown, so -1 by itself doesn't tell these cases apart.
     */
    public int wlanSignalChannelInt;

    public WlanSignal() {
        reset(null);
    }

    /**
     * Back to the no-reading state, with the HTML message in the SSID field.
     */
    public void reset(String message) {
        // Each field must be listed here; one left out would keep a stale reading once Wi-Fi goes
        // off.
        wlanSignalSsid = message;
        wlanSignalBssid = null;
        wlanSignalMac = null;
        wlanSignalWifiSpeed = null;
        wlanSignalWifiStrength = null;
        wlanSignalHidden = null;
        wlanSignalManufacturer = null;
        wlanSignalIp = null;
        wlanSignalNetmask = null;
        wlanSignalGateway = null;
        wlanSignalDhcpServer = null;
        wlanSignalDns1 = null;
        wlanSignalDns2 = null;
        wlanSignalDhcpLease = null;
        wlanSignalEncryption = null;
        wlanSignalFrequency = null;
        wlanSignalChannel = null;
        wlanSignalExternalIp = null;
        wlanSignalWifiStrengthDbmInt = -127;
        wlanSignalChannelInt = -1;
    }
}
