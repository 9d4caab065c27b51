/*
 * Carries the system info page's values, all as preformatted text that the collector fills, such
 * as "45%" for the battery level or "3800 mV" for the voltage. There is no reset: each field is
 * null until it is first set and then keeps its last text.
 */
package me.lam.mydevice.models;

/**
 * System info screen's model: device, build, CPU, screen, uptime, traffic and battery texts.
 */
public class SystemInfo extends BaseObject {

    public String systemInfoManufacturer;
    public String systemInfoBrand;
    public String systemInfoDeviceModel;
    public String systemInfoImeiMeidEsn;
    public String systemInfoImsiGsm;
    public String systemInfoPhoneNumber;
    public String systemInfoAndroid;
    public String systemInfoBuildId;
    public String systemInfoBootloader;
    public String systemInfoRadioSerial;
    public String systemInfoFingerprint;
    public String systemInfoDevSoftwareVersion;
    public String systemInfoCpu;
    public String systemInfoCpuNumber;
    public String systemInfoCpuFreq;
    public String systemInfoCpuBogomips;
    public String systemInfoScreenWidth;
    public String systemInfoScreenHeight;
    public String systemInfoSystemUptime;
    /**
     * Traffic texts give KB and MB together, or "Unknown" when the counter reports -1.
     */
    public String systemInfoMobileDownload;
    public String systemInfoMobileUpload;
    public String systemInfoWifiDownload;
    public String systemInfoWifiUpload;
    public String systemInfoBatteryCapacity;
    public String systemInfoBatteryTemp;
    public String systemInfoBatteryVoltage;
    public String systemInfoBatteryStatus;
    public String systemInfoBatteryTech;
}
