/*
 * Gathers device, Wi-Fi, mobile-radio and battery readings into three shared model objects and
 * posts each refreshed model on a private EventBus. The readings come from Android system
 * services, sysfs and proc files, and hidden framework members reached by reflection. A single
 * instance comes from getInstance. Each read and on...Changed method takes the LOCK monitor,
 * rewrites its model in place and posts it. The mobile handlers consult the last ServiceState
 * stored by onServiceStateChanged. A connectivity broadcast starts three background threads that
 * query public IP-echo services, and the address they store is copied into the Wi-Fi and mobile
 * models by later readings.
 */
package me.lam.mydevice.collector;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import me.lam.mydevice.R;
import me.lam.mydevice.models.BaseObject;
import me.lam.mydevice.models.MobileSignal;
import me.lam.mydevice.models.SystemInfo;
import me.lam.mydevice.models.WlanSignal;
import me.lam.mydevice.util.HttpUtil;
import me.lam.mydevice.util.MacAddress;
import me.lam.mydevice.util.VendorLookup;

import de.greenrobot.event.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose three models are allocated once and mutated in place, so every subscriber
 * receives the same instances on every post and sees later changes to them.
 */
public class DeviceInfoCollector {

    /**
     * Monitor shared by the public entry points, fetchExternalIp and the three lookup threads.
     * Holding it while a model is rewritten keeps one reading from interleaving with another, or
     * with a thread storing the external address.
     */
    private static final String LOCK = "LOCK";

    /**
     * RSRP bounds in dBm read by getSignalLevel, in ascending order. Index 5 is the upper limit
     * above which a reading is treated as invalid, and indexes 4 down to 0 are the minimum values
     * for levels 4 down to 0.
     */
    private static final int[]  rsrpThresholdsDefault = new int[] {-140, -115, -105, -95, -85, -44};
    /**
     * Used when the system resource config_LTE_RSRP_threshold_type is missing or non-zero.
     * Compared with the default table, each bound for levels 1 to 4 sits 13 dB lower (for example
     * -98 instead of -85 for level 4), so the same reading earns a higher level.
     */
    private static final int[]  rsrpThresholdsAlt     = new int[] {-140, -128, -118, -108, -98, -44};

    /**
     * Read and written only inside the class-monitor block of getInstance, so two first calls
     * cannot create two collectors.
     */
    private static DeviceInfoCollector instance;

    private final  Application        mApplication;
    private final  EventBus           mEventBus;
    private final  MobileSignal       mMobileSignal;
    private final  WlanSignal         mWlanSignal;
    private final  SystemInfo         mSystemInfo;
    private final  ConnectivityManager mConnectivityManager;
    private final  TelephonyManager   mTelephonyManager;
    private final  WifiManager        mWifiManager;

    /**
     * Latest public address stored by the first lookup thread to succeed after fetchExternalIp
     * cleared it. While it is null or empty, updateWlanExternalIp and updateMobileIp leave their
     * external-address fields as they were.
     */
    private String       mExternalIpAddress;
    /**
     * Last state passed to onServiceStateChanged. It is null until that first call, and the
     * handlers treat null like in-service, so readings still fill the model before any state
     * arrives.
     */
    private ServiceState mServiceState;

    /**
     * Private; instances come only from getInstance, which guarantees a single collector per
     * process.
     */
    private DeviceInfoCollector(Application application) {
        mMobileSignal = new MobileSignal();
        mWlanSignal = new WlanSignal();
        mSystemInfo = new SystemInfo();
        mApplication = application;
        // A private bus rather than the default one. With no-subscriber logging and no-subscriber
        // events turned off, a post made before anyone has registered is dropped silently.
        mEventBus = EventBus.builder()
                .logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false)
                .build();
        // The services are looked up once from the application context and reused by every
        // reading.
        mConnectivityManager = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager = (TelephonyManager) mApplication.getSystemService(Context.TELEPHONY_SERVICE);
        mWifiManager = (WifiManager) mApplication.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Only the application passed on the first call is kept; the arguments of later calls are
     * ignored.
     */
    public static DeviceInfoCollector getInstance(Application application) {
        synchronized (DeviceInfoCollector.class) {
            if (instance == null) {
                instance = new DeviceInfoCollector(application);
            }
            return instance;
        }
    }

    /**
     * Matches by class name and returns the live shared model, not a snapshot, so the caller sees
     * later updates. Any other class yields null.
     */
    public BaseObject getSignal(Class<? extends BaseObject> modelClass) {
        BaseObject signal = null;
        if (MobileSignal.class.getName().equals(modelClass.getName())) {
            signal = mMobileSignal;
        } else if (WlanSignal.class.getName().equals(modelClass.getName())) {
            signal = mWlanSignal;
        } else if (SystemInfo.class.getName().equals(modelClass.getName())) {
            signal = mSystemInfo;
        }
        return signal;
    }

    public void saveData() {
        synchronized (LOCK) {
            log("doSaveData");
        }
    }

    /**
     * Fills every SystemInfo field in one pass and posts it. If any step throws, such as a
     * telephony call made without the needed permission, the rest of the pass is skipped and
     * nothing is posted. Fields set before the failure keep their new values.
     */
    public void readSystemInfo() {
        synchronized (LOCK) {
            try {
                log("doReadSystemInfo");
                mSystemInfo.systemInfoManufacturer = Build.MANUFACTURER;
                mSystemInfo.systemInfoPhoneNumber = mTelephonyManager.getLine1Number();
                mSystemInfo.systemInfoBrand = Build.BRAND;
                mSystemInfo.systemInfoDeviceModel = Build.PRODUCT + " / " + Build.MODEL;
                mSystemInfo.systemInfoImeiMeidEsn = mTelephonyManager.getDeviceId();
                mSystemInfo.systemInfoImsiGsm = mTelephonyManager.getSubscriberId();
                // The format resource receives two values: the constant name found by
                // getAndroidVersionName and the release string.
                mSystemInfo.systemInfoAndroid = mApplication.getString(R.string.android_version_format,
                        getAndroidVersionName(), Build.VERSION.RELEASE);
                mSystemInfo.systemInfoBootloader = Build.BOOTLOADER;
                mSystemInfo.systemInfoBuildId = Build.DISPLAY;
                // getRadioVersion exists only from API 14; older releases expose the radio version
                // through the Build.RADIO field instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mSystemInfo.systemInfoRadioSerial = Build.getRadioVersion() + " / " + Build.SERIAL;
                } else {
                    mSystemInfo.systemInfoRadioSerial = Build.RADIO + " / " + Build.SERIAL;
                }
                mSystemInfo.systemInfoFingerprint = Build.FINGERPRINT;
                mSystemInfo.systemInfoDevSoftwareVersion = mTelephonyManager.getDeviceSoftwareVersion();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Arrays.toString gives text such as "[arm64-v8a, armeabi-v7a]". The substring
                    // strips the brackets, leaving a comma-separated list.
                    String cpuAbis = Arrays.toString(Build.SUPPORTED_ABIS);
                    mSystemInfo.systemInfoCpu = cpuAbis.substring(1, cpuAbis.length() - 1);
                } else {
                    mSystemInfo.systemInfoCpu = Build.CPU_ABI;
                }
                mSystemInfo.systemInfoCpuNumber = String.valueOf(getCpuCoreCount());
                mSystemInfo.systemInfoCpuFreq = getCpuFrequency();
                mSystemInfo.systemInfoCpuBogomips = getCpuBogomips();
                // Index 0 holds the width and index 1 the height, both in pixels.
                final int[] screen = getScreenSize();
                mSystemInfo.systemInfoScreenWidth = screen[0] + " " + mApplication.getString(R.string.unit_pixels);
                mSystemInfo.systemInfoScreenHeight = screen[1] + " " + mApplication.getString(R.string.unit_pixels);
                mSystemInfo.systemInfoSystemUptime = getUptimeText();
                // The -1 value TrafficStats.UNSUPPORTED is also what getWlanRxBytes and
                // getWlanTxBytes return on failure, so both cases print the unknown text below.
                final long mobileRxBytes = TrafficStats.getMobileRxBytes();
                final long mobileTxBytes = TrafficStats.getMobileTxBytes();
                final long wlanRxBytes = getWlanRxBytes();
                final long wlanTxBytes = getWlanTxBytes();
                // One shared format fixes exactly three decimals for the kilobyte part of all four
                // traffic texts.
                final NumberFormat numberFormat = DecimalFormat.getInstance(Locale.getDefault());
                numberFormat.setMaximumFractionDigits(3);
                numberFormat.setMinimumFractionDigits(3);
                // Shows kilobytes with three decimals, then whole megabytes truncated by the int
                // cast. For 5,242,880 bytes in an English locale this gives 5,120.000 and 5, each
                // followed by its unit resource.
                mSystemInfo.systemInfoMobileDownload = (mobileRxBytes == TrafficStats.UNSUPPORTED) ?
                        mApplication.getString(R.string.unknown) :
                        numberFormat.format((float) mobileRxBytes / 1024) + " " + mApplication.getString(R.string.unit_kbytes) +
                                " * " + (int) ((float) mobileRxBytes / 1024 / 1024) + " " + mApplication.getString(R.string.unit_mb);
                mSystemInfo.systemInfoMobileUpload = (mobileTxBytes == TrafficStats.UNSUPPORTED) ?
                        mApplication.getString(R.string.unknown) :
                        numberFormat.format((float) mobileTxBytes / 1024) + " " + mApplication.getString(R.string.unit_kbytes) +
                                " * " + (int) ((float) mobileTxBytes / 1024 / 1024) + " " + mApplication.getString(R.string.unit_mb);
                mSystemInfo.systemInfoWifiDownload = (wlanRxBytes == TrafficStats.UNSUPPORTED) ?
                        mApplication.getString(R.string.unknown) :
                        numberFormat.format((float) wlanRxBytes / 1024) + " " + mApplication.getString(R.string.unit_kbytes) +
                                " * " + (int) ((float) wlanRxBytes / 1024 / 1024) + " " + mApplication.getString(R.string.unit_mb);
                mSystemInfo.systemInfoWifiUpload = (wlanTxBytes == TrafficStats.UNSUPPORTED) ?
                        mApplication.getString(R.string.unknown) :
                        numberFormat.format((float) wlanTxBytes / 1024) + " " + mApplication.getString(R.string.unit_kbytes) +
                                " * " + (int) ((float) wlanTxBytes / 1024 / 1024) + " " + mApplication.getString(R.string.unit_mb);
                // Battery fields come from the sticky battery broadcast. They are filled before
                // the single post, so subscribers get all system values together.
                updateBatteryInfo();
                reportObject(mSystemInfo);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Wi-Fi must be enabled and the active network must be of Wi-Fi type. Otherwise the model is
     * reset to a coloured notice, either wifi off or not connected, and it is still posted.
     */
    public void readWlanSignal() {
        synchronized (LOCK) {
            try {
                log("doReadWlanSignal");
                if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                    final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
                    if (networkInfo != null) {
                        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                            final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                            // The numeric RSSI is kept apart from the display string so
                            // subscribers can compare or chart it.
                            mWlanSignal.wlanSignalWifiStrengthDbmInt = wifiInfo.getRssi();
                            mWlanSignal.wlanSignalBssid = wifiInfo.getBSSID();
                            mWlanSignal.wlanSignalMac = MacAddress.getMacAddress(mWifiManager);
                            mWlanSignal.wlanSignalWifiSpeed = wifiInfo.getLinkSpeed() + " * Mbps";
                            mWlanSignal.wlanSignalWifiStrength = wifiInfo.getRssi() + " " + mApplication.getString(R.string.unit_dbm);
                            mWlanSignal.wlanSignalHidden = mApplication.getString(wifiInfo.getHiddenSSID() ?
                                    R.string.network_is_hidden : R.string.network_is_visible);
                            // The vendor is looked up from the access point BSSID, with the
                            // unknown text passed in as the fallback.
                            mWlanSignal.wlanSignalManufacturer = VendorLookup.getInstance(mApplication)
                                    .getVendor(wifiInfo.getBSSID(), mApplication.getString(R.string.unknown));

                            // The DhcpInfo addresses are ints decoded by intToInetAddress. The
                            // lease duration is in seconds and is shown as hh:mm:ss through
                            // formatUptime, followed by a suffix resource.
                            final DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
                            if (dhcpInfo != null) {
                                mWlanSignal.wlanSignalIp = intToInetAddress(dhcpInfo.ipAddress).getHostAddress();
                                mWlanSignal.wlanSignalNetmask = intToInetAddress(dhcpInfo.netmask).getHostAddress();
                                mWlanSignal.wlanSignalGateway = intToInetAddress(dhcpInfo.gateway).getHostAddress();
                                mWlanSignal.wlanSignalDhcpServer = intToInetAddress(dhcpInfo.serverAddress).getHostAddress();
                                mWlanSignal.wlanSignalDns1 = intToInetAddress(dhcpInfo.dns1).getHostAddress();
                                mWlanSignal.wlanSignalDns2 = intToInetAddress(dhcpInfo.dns2).getHostAddress();
                                mWlanSignal.wlanSignalDhcpLease = formatUptime(dhcpInfo.leaseDuration) + mApplication.getString(R.string.hh_mm_ss);
                            }

                            // Example: a reported value of "HomeNet" wrapped in double quotes
                            // becomes HomeNet. The length check keeps a lone quote character,
                            // which both starts and ends with a quote, from being cut to an empty
                            // string. Unquoted values are stored as they are.
                            String wlanSignalSsid = wifiInfo.getSSID();
                            // 去掉SSID两端的引号
                            if (!TextUtils.isEmpty(wlanSignalSsid) && wlanSignalSsid.startsWith("\"") && wlanSignalSsid.endsWith("\"") && wlanSignalSsid.length() > 1) {
                                mWlanSignal.wlanSignalSsid = wlanSignalSsid.substring(1, wlanSignalSsid.length() - 1);
                            } else {
                                mWlanSignal.wlanSignalSsid = wlanSignalSsid;
                            }
                            // 匹配status来获取当前连接wifi的encryption
                            WifiConfiguration current = null;
                            // Only the first configured network whose status is CURRENT is used.
                            // If the list is null or no entry is CURRENT, wlanSignalEncryption
                            // keeps its previous value.
                            final List<WifiConfiguration> configList = mWifiManager.getConfiguredNetworks();
                            if (configList != null) {
                                for (WifiConfiguration config : configList) {
                                    if (config.status == WifiConfiguration.Status.CURRENT) {
                                        current = config;
                                        break;
                                    }
                                }
                            }
                            if (current != null) {
                                mWlanSignal.wlanSignalEncryption = getWifiEncryption(current);
                            }
                            // Before API 21, WifiInfo has no getFrequency. The frequency is
                            // therefore taken from the scan result whose BSSID equals the
                            // connected one, and when none matches, both frequency and channel are
                            // cleared.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                boolean matched = false;
                                List<ScanResult> results = mWifiManager.getScanResults();
                                for (ScanResult result : results) {
                                    if (!result.BSSID.equals(wifiInfo.getBSSID())) {
                                        continue;
                                    }
                                    // A frequency of -1 is shown as unknown. Any other value is
                                    // mapped, for example 2437 MHz becomes channel 6.
                                    int frequency = result.frequency;
                                    if (frequency == -1) {
                                        mWlanSignal.wlanSignalFrequency = mApplication.getString(R.string.unknown);
                                        mWlanSignal.wlanSignalChannel = mApplication.getString(R.string.unknown);
                                        mWlanSignal.wlanSignalChannelInt = -1;
                                    } else {
                                        // frequencyToChannel returns -1 for frequencies outside
                                        // its table, and that -1 is shown as the channel text.
                                        int channel = frequencyToChannel(frequency);
                                        mWlanSignal.wlanSignalFrequency = frequency + " " + mApplication.getString(R.string.unit_mhz);
                                        mWlanSignal.wlanSignalChannel = String.valueOf(channel);
                                        mWlanSignal.wlanSignalChannelInt = channel;
                                    }
                                    matched = true;
                                    break;
                                }
                                if (!matched) {
                                    mWlanSignal.wlanSignalFrequency = null;
                                    mWlanSignal.wlanSignalChannel = null;
                                    mWlanSignal.wlanSignalChannelInt = -1;
                                }
                            } else {
                                // From API 21 the connected frequency is read directly from
                                // WifiInfo, with the same unknown handling as the scan-result
                                // branch.
                                int frequency = wifiInfo.getFrequency();
                                if (frequency == -1) {
                                    mWlanSignal.wlanSignalFrequency = mApplication.getString(R.string.unknown);
                                    mWlanSignal.wlanSignalChannel = mApplication.getString(R.string.unknown);
                                    mWlanSignal.wlanSignalChannelInt = -1;
                                } else {
                                    int channel = frequencyToChannel(frequency);
                                    mWlanSignal.wlanSignalFrequency = frequency + " " + mApplication.getString(R.string.unit_mhz);
                                    mWlanSignal.wlanSignalChannel = String.valueOf(channel);
                                    mWlanSignal.wlanSignalChannelInt = channel;
                                }
                            }
                            // Runs after the local fields are set. It copies the stored external
                            // address only while the active network is still Wi-Fi.
                            updateWlanExternalIp(mConnectivityManager);
                        } else {
                            // toHexString of an opaque ARGB colour gives eight hex digits.
                            // substring(2) drops the alpha pair so the font tag gets RRGGBB, for
                            // example ff3f51b5 becomes 3f51b5.
                            mWlanSignal.reset("<font color='#" +
                                    Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                                    "'>" + mApplication.getString(R.string.wifi_is_not_connected) + "</font>");
                        }
                    } else {
                        mWlanSignal.reset("<font color='#" +
                                Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                                "'>" + mApplication.getString(R.string.wifi_is_not_connected) + "</font>");
                    }
                } else {
                    mWlanSignal.reset("<font color='#" +
                            Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                            "'>" + mApplication.getString(R.string.wifi_is_off) + "</font>");
                }
                // Posted in every branch, including the reset ones, so subscribers also learn
                // about Wi-Fi being off or disconnected.
                reportObject(mWlanSignal);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Only a known state other than in-service resets the model. A null state goes on to read
     * cells.
     */
    public void onCellInfoChanged() {
        synchronized (LOCK) {
            try {
                log("doCellInfoChanged");
                if (mServiceState != null && mServiceState.getState() != ServiceState.STATE_IN_SERVICE) {
                    mMobileSignal.reset("<font color='#" +
                            Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                            "'>" + mApplication.getString(R.string.unknown_or_no_signal) + "</font>");
                } else {
                    updateCellInfo(mTelephonyManager);
                }
                reportObject(mMobileSignal);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Refreshes only the data state, activity and network-type texts. The signal, cell and IP
     * fields keep their last values.
     */
    public void onDataConnectionChanged() {
        synchronized (LOCK) {
            try {
                log("doDataActivity");
                if (mServiceState != null && mServiceState.getState() != ServiceState.STATE_IN_SERVICE) {
                    mMobileSignal.reset("<font color='#" +
                            Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                            "'>" + mApplication.getString(R.string.unknown_or_no_signal) + "</font>");
                } else {
                    updateDataState(mTelephonyManager);
                }
                reportObject(mMobileSignal);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * The IP fields are refreshed only while mobile data is connected. The state, activity and
     * network-type texts are refreshed in every in-service case.
     */
    public void onDataActivityChanged() {
        synchronized (LOCK) {
            try {
                log("doDataActivity");
                if (mServiceState != null && mServiceState.getState() != ServiceState.STATE_IN_SERVICE) {
                    mMobileSignal.reset("<font color='#" +
                            Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                            "'>" + mApplication.getString(R.string.unknown_or_no_signal) + "</font>");
                } else {
                    if (mTelephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
                        updateMobileIp(mConnectivityManager, mWifiManager);
                    }
                    updateDataState(mTelephonyManager);
                }
                reportObject(mMobileSignal);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * The fullest mobile refresh. The out-of-service reset does not return, so when signalStrength
     * is non-null the fields below are filled again right after the reset. Only a null
     * signalStrength leaves the reset notice in place.
     */
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        synchronized (LOCK) {
            try {
                log("doMobileSignalStrengthsChanged -- signalStrength:" + signalStrength);
                if (mServiceState != null && mServiceState.getState() != ServiceState.STATE_IN_SERVICE) {
                    mMobileSignal.reset("<font color='#" +
                            Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                            "'>" + mApplication.getString(R.string.unknown_or_no_signal) + "</font>");
                }
                if (signalStrength != null) {
                    int dbm = getSignalDbm(signalStrength);
                    int asu = getSignalAsu(signalStrength);
                    // getSignalDbm reports -1 and getSignalAsu reports 99 for missing values. Both
                    // must be valid to build the dBm and ASU text; otherwise the sentinel pair -1
                    // and 99 is stored and the text is cleared.
                    if (dbm != -1 && asu != 99) {
                        mMobileSignal.mobileSignalNetStrengthDbmInt = dbm;
                        mMobileSignal.mobileSignalNetStrengthAsuInt = asu;
                        mMobileSignal.mobileSignalNetStrength = dbm + " " + mApplication.getString(R.string.unit_dbm) +
                                " * " + asu + " " + mApplication.getString(R.string.unit_asu);
                    } else {
                        mMobileSignal.mobileSignalNetStrengthDbmInt = -1;
                        mMobileSignal.mobileSignalNetStrengthAsuInt = 99;
                        mMobileSignal.mobileSignalNetStrength = null;
                    }
                    mMobileSignal.mobileSignalRoaming = mApplication.getString(mTelephonyManager.isNetworkRoaming() ?
                            R.string.roaming_is_on : R.string.roaming_is_off);
                    mMobileSignal.mobileSignalPhoneType = getPhoneTypeName(mTelephonyManager.getPhoneType());
                    mMobileSignal.mobileSignalDeviceId = mTelephonyManager.getDeviceId();
                    mMobileSignal.mobileSignalIp = getNetworkIpAddress(mConnectivityManager, mWifiManager);
                    mMobileSignal.mobileSignalNetOperator = mTelephonyManager.getNetworkOperatorName();
                    mMobileSignal.mobileSignalCountryCode = mTelephonyManager.getNetworkCountryIso();
                    // Order matters here. updateMobileOperator must run before
                    // updateSimOperatorName, which falls back to the MNC text that was just stored
                    // when the SIM name is empty.
                    updateCellInfo(mTelephonyManager);
                    updateDataState(mTelephonyManager);
                    updateMobileOperator(mTelephonyManager);
                    updateSimOperatorName(mTelephonyManager, mMobileSignal.mobileSignalMnc);
                    updateMobileIp(mConnectivityManager, mWifiManager);
                }
                reportObject(mMobileSignal);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Stores the state for the other handlers to check. While in service, the model is posted
     * unchanged, and its fields are refilled by the next signal or cell callback.
     */
    public void onServiceStateChanged(ServiceState serviceState) {
        synchronized (LOCK) {
            try {
                log("doServiceStateChanged -- serviceState:" + serviceState);
                mServiceState = serviceState;
                if (mServiceState != null && mServiceState.getState() != ServiceState.STATE_IN_SERVICE) {
                    mMobileSignal.reset("<font color='#" +
                            Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                            "'>" + mApplication.getString(R.string.unknown_or_no_signal) + "</font>");
                }
                reportObject(mMobileSignal);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Only connectivity changes with a usable network start a new external-address lookup. Unlike
     * the other entry points, no exception is caught here.
     */
    public void onBroadcastReceived(Intent intent) {
        synchronized (LOCK) {
            log("doReceiveBroadcast -- intent:" + intent);
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (HttpUtil.isNetworkAvailable(mApplication)) {
                    fetchExternalIp();
                }
            }
        }
    }

    public void onCellLocationChanged() {
        synchronized (LOCK) {
            try {
                log("doCellLocationChanged");
                if (mServiceState != null && mServiceState.getState() != ServiceState.STATE_IN_SERVICE) {
                    mMobileSignal.reset("<font color='#" +
                            Integer.toHexString(ContextCompat.getColor(mApplication, R.color.colorAccent)).substring(2) +
                            "'>" + mApplication.getString(R.string.unknown_or_no_signal) + "</font>");
                } else {
                    updateCellInfo(mTelephonyManager);
                }
                reportObject(mMobileSignal);
            } catch (Exception e) {
                log(e.getMessage());
            }
        }
    }

    /**
     * Subscribers register on this bus to receive the models posted by reportObject.
     */
    public EventBus getReporter() {
        return mEventBus;
    }

    //-------------------------- private method --------
    private long getWlanRxBytes() {
        // Sums received bytes over every interface whose name starts with wlan, using
        // TrafficStats.getRxBytes(String) found by reflection. Only digit strings that are not all
        // zeros are added, so zero and negative per-interface results are skipped. No matching
        // interface gives 0, and any failure, including a missing method, gives -1.
        try {
            long bytes = 0;
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaceEnumeration != null) {
                while (networkInterfaceEnumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                    if (networkInterface != null) {
                        if (networkInterface.getName().startsWith("wlan")) {
                            Method getRxBytes = TrafficStats.class.getMethod("getRxBytes", String.class);
                            Object result = getRxBytes.invoke(null, networkInterface.getDisplayName());
                            if (result != null) {
                                if (result.toString().matches("^(?!0+$)\\d+$")) {
                                    bytes += Long.parseLong(result.toString());
                                }
                            }
                        }
                    }
                }
            }
            return bytes;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Mirror of getWlanRxBytes for transmitted bytes, using the reflected getTxBytes(String). It
     * follows the same filtering and the same 0 and -1 outcomes.
     */
    private long getWlanTxBytes() {
        try {
            long bytes = 0;
            Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaceEnumeration != null) {
                while (networkInterfaceEnumeration.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
                    if (networkInterface != null) {
                        if (networkInterface.getName().startsWith("wlan")) {
                            Method getTxBytes = TrafficStats.class.getMethod("getTxBytes", String.class);
                            Object result = getTxBytes.invoke(null, networkInterface.getDisplayName());
                            if (result != null) {
                                if (result.toString().matches("^(?!0+$)\\d+$")) {
                                    bytes += Long.parseLong(result.toString());
                                }
                            }
                        }
                    }
                }
            }
            return bytes;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Splits SystemClock.uptimeMillis into whole days plus a remainder, each smaller unit
     * subtracting the whole larger units already counted. Example: 90,061,000 ms gives 1 day,
     * 25−24=1 hour, 1501−1500=1 minute and 90061−90060=1 second, so the text reads 1, the day
     * unit, then 01:01:01.
     */
    private String getUptimeText() {
        long uptime = SystemClock.uptimeMillis();
        return String.format("%d " + mApplication.getString(R.string.unit_days) + " %02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toDays(uptime),
                TimeUnit.MILLISECONDS.toHours(uptime) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(uptime)),
                TimeUnit.MILLISECONDS.toMinutes(uptime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(uptime)),
                TimeUnit.MILLISECONDS.toSeconds(uptime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(uptime)));
    }

    /**
     * API 17 and later use the real metrics. API 14 to 16 call getRawWidth and getRawHeight
     * through reflection. Older releases, and any reflection failure, fall back to getWidth and
     * getHeight.
     */
    private int[] getScreenSize() {
        final Display display = ((WindowManager) mApplication.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth, screenHeight;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getRealMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                screenWidth = (Integer) getRawWidth.invoke(display);
                screenHeight = (Integer) getRawHeight.invoke(display);
            } catch (Exception e) {
                screenWidth = display.getWidth();
                screenHeight = display.getHeight();
            }
        } else {
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        return new int[]{screenWidth, screenHeight};
    }

    /**
     * Splits the cpuinfo text at colons; the second alternative of the regex matches a backslash
     * followed by n, not a line break. The token after the BogoMIPS label therefore also holds the
     * newline and the next label, which the replacements and trim strip away. A value made only of
     * digits, such as 38, becomes null, while 38.40 is returned. No label or an empty value also
     * gives null.
     */
    private String getCpuBogomips() {
        String bogomips = null;
        String[] cpuInfoTokens = readCpuInfo().split(":|\\\\n");
        for (int i = 0; i < cpuInfoTokens.length; i++) {
            if (cpuInfoTokens[i].contains("BogoMIPS")) {
                bogomips = cpuInfoTokens[++i];
                break;
            }
        }
        if (!TextUtils.isEmpty(bogomips)) {
            bogomips = bogomips.replace("processor", "")
                    .replace("Features", "")
                    .replaceAll("\\r|\\n", "")
                    .trim();
        }
        return TextUtils.isEmpty(bogomips) || !bogomips.matches(".*[^0-9].*") ? null : bogomips;
    }

    /**
     * Runs cat on /proc/cpuinfo and appends 1 KB chunks as they arrive. An IOException keeps
     * whatever was read so far, or the empty string if nothing was read. The finally block closes
     * the process stream again.
     */
    private String readCpuInfo() {
        String result = "";
        Process process = null;

        try {
            process = new ProcessBuilder(new String[]{"/system/bin/cat", "/proc/cpuinfo"}).start();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[1024];
            int count;

            while ((count = in.read(buffer)) != -1) {
                result += new String(buffer, 0, count);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (process != null) {
                try {
                    process.getInputStream().close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }

        }

        return result;
    }

    /**
     * Reads the max, min and current frequency of cpu0 from sysfs, each in its own try so one
     * unreadable file does not stop the others. Each value is in kHz and becomes whole MHz, for
     * example 1804800 gives 1804, followed by the unit and a label. Lines are joined with the
     * system separator and the trailing one is removed; if no file is usable the result is empty.
     */
    private String getCpuFrequency() {
        StringBuilder sb = new StringBuilder();
        final String newline = System.getProperty("line.separator");
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq", "r");
            String maxFrequency = raf.readLine();
            // Only an optional minus sign followed by digits is accepted. A value beyond the int
            // range makes parseInt throw, which is caught and logged, and that line is then
            // skipped.
            if (!TextUtils.isEmpty(maxFrequency) && maxFrequency.matches("^-?\\d+$")) {
                sb.append(Integer.parseInt(maxFrequency) / 1000)
                        .append(" ")
                        .append(mApplication.getString(R.string.unit_mhz))
                        .append(mApplication.getString(R.string.cpu_frequency_max))
                        .append(newline);
            }
        } catch (Exception e) {
            log(e.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    log(e.getMessage());
                } finally {
                    // Nulled so that if the next file fails to open, the next finally does not
                    // close this already closed file again.
                    raf = null;
                }
            }
        }
        try {
            raf = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq", "r");
            String minFrequency = raf.readLine();
            if (!TextUtils.isEmpty(minFrequency) && minFrequency.matches("^-?\\d+$")) {
                sb.append(Integer.parseInt(minFrequency) / 1000)
                        .append(" ")
                        .append(mApplication.getString(R.string.unit_mhz))
                        .append(mApplication.getString(R.string.cpu_frequency_min))
                        .append(newline);
            }
        } catch (Exception e) {
            log(e.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    log(e.getMessage());
                } finally {
                    raf = null;
                }
            }
        }
        try {
            raf = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
            String curFrequency = raf.readLine();
            if (!TextUtils.isEmpty(curFrequency) && curFrequency.matches("^-?\\d+$")) {
                sb.append(Integer.parseInt(curFrequency) / 1000)
                        .append(" ")
                        .append(mApplication.getString(R.string.unit_mhz))
                        .append(mApplication.getString(R.string.cpu_frequency_current))
                        .append(newline);
            }
        } catch (Exception e) {
            log(e.getMessage());
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception e) {
                    log(e.getMessage());
                } finally {
                    raf = null;
                }
            }
        }

        if (sb.toString().endsWith(newline)) {
            sb.delete(sb.length() - newline.length(), sb.length());
        }
        return sb.toString();
    }

    /**
     * Gets the number of cores available in this device, across all processors.
     * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
     *
     * @return The number of cores, or 1 if failed to get result
     */
    private int getCpuCoreCount() {
        // Accepts names such as cpu0 or cpu12 and skips siblings like cpufreq or cpuidle, which do
        // not continue with digits after cpu.
        class CpuCoreFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                return Pattern.matches("cpu[0-9]+", pathname.getName());
            }
        }

        // listFiles returns null when the directory cannot be read, and the resulting
        // NullPointerException is caught, leaving 1. A readable directory with no matching entries
        // gives 0.
        int result = 1;
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuCoreFilter());
            // Return the number of cores (virtual CPU devices)
            result = files.length;
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Scans every public VERSION_CODES field for one equal to SDK_INT and returns its name with
     * underscores turned to spaces, for example ICE_CREAM_SANDWICH_MR1 becomes ICE CREAM SANDWICH
     * MR1. The last match in getFields order wins, and API 23 is named MARSHMALLOW. With no match,
     * the unknown text stays.
     */
    private String getAndroidVersionName() {
        String androidVersion = mApplication.getString(R.string.unknown);
        final Field[] versionFields = Build.VERSION_CODES.class.getFields();
        for (Field field : versionFields) {
            String fieldName = field.getName();
            int fieldValue = -1;
            try {
                // getInt ignores the object argument for static fields. A field that cannot be
                // read as an int throws, is printed, and keeps -1, which matches no SDK level.
                fieldValue = field.getInt(new Object());
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (fieldValue == Build.VERSION_CODES.M && fieldValue == Build.VERSION.SDK_INT) {
                androidVersion = "MARSHMALLOW";
            } else if (fieldValue == Build.VERSION.SDK_INT) {
                if (!TextUtils.isEmpty(fieldName)) {
                    fieldName = fieldName.replace("_", " ");
                }
                androidVersion = fieldName;
            }
        }
        return androidVersion;
    }

    /**
     * Checks the allowed bit sets in a fixed order. No key management means WEP when a WEP group
     * cipher is allowed without CCMP, otherwise Open. Next, the RSN protocol gives WPA2 before EAP
     * or 802.1X are checked, so an RSN enterprise network reports WPA2. Then come WPA-EAP,
     * IEEE8021X and WPA, and anything else falls back to Open.
     */
    private String getWifiEncryption(WifiConfiguration configuration) {
        String encryption;
        if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE)) {
            if (!configuration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.CCMP) &&
                    (configuration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP40) ||
                            configuration.allowedGroupCiphers.get(WifiConfiguration.GroupCipher.WEP104))) {
                encryption = "WEP";
            } else {
                encryption = "Open";
            }
        } else if (configuration.allowedProtocols.get(WifiConfiguration.Protocol.RSN)) {
            encryption = "WPA2";
        } else if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)) {
            encryption = "WPA-EAP";
        } else if (configuration.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            encryption = "IEEE8021X";
        } else if (configuration.allowedProtocols.get(WifiConfiguration.Protocol.WPA)) {
            encryption = "WPA";
        } else {
            encryption = "Open";
            log("Unknown security type from WifiConfiguration, falling back on open.");
        }
        return encryption;
    }

    /**
     * On Wi-Fi, the address comes from WifiInfo with the wifi_ip suffix. On mobile, it is the
     * first non-loopback IPv4 of any interface. Any other active network type, and having no
     * active network, give the not-connected text.
     */
    private String getNetworkIpAddress(ConnectivityManager connectivityManager, WifiManager wifiManager) {
        String ipAddress = mApplication.getString(R.string.not_connected_to_the_internet);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                ipAddress = intToInetAddress(wifiManager.getConnectionInfo().getIpAddress()).getHostAddress() +
                        mApplication.getString(R.string.wifi_ip);
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                ipAddress = getLocalIpAddress(true);
            }
        } else {
            ipAddress = mApplication.getString(R.string.not_connected_to_the_internet);
        }
        return ipAddress;
    }

    /**
     * The int stores the first octet in its lowest byte, so the bytes are taken from low to high.
     * Example: 0x0100A8C0 gives C0 A8 00 01, which is 192.168.0.1.
     */
    private InetAddress intToInetAddress(int address) {
        byte[] addressBytes = {(byte) (0xff & address),
                (byte) (0xff & (address >> 8)),
                (byte) (0xff & (address >> 16)),
                (byte) (0xff & (address >> 24))};
        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {              // This only happens if the byte array has the wrong length
            throw new AssertionError();                   // Cannot happen
        }
    }

    // returns the first non-loopback ip address, or a "no ip" text
    // onlyIPv4: return the first IPv4 address if true, else the first IPv6 address
    private String getLocalIpAddress(boolean onlyIPv4) {
        // Interfaces and their addresses are walked in enumeration order, and IPv4 is recognised
        // by having no colon. For IPv6, the zone suffix is cut and the letters are upper-cased, so
        // fe80::1%wlan0 becomes FE80::1. A null interface list throws inside the try and yields
        // the error text.
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
                    if (!inetAddress.isLoopbackAddress()) {
                        String currentIp = inetAddress.getHostAddress();
                        boolean isIPv4 = currentIp.indexOf(':') < 0;

                        if (onlyIPv4) {
                            if (isIPv4) {
                                return currentIp;
                            }
                        } else {
                            if (!isIPv4) {
                                // cut off zone identifier
                                int zoneIndex = currentIp.indexOf('%');
                                if (zoneIndex < 0) {
                                    return currentIp.toUpperCase();
                                } else {
                                    return currentIp.substring(0, zoneIndex).toUpperCase();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            return mApplication.getString(R.string.error_obtaining_ip);
        }
        return mApplication.getString(R.string.no_ip_available);
    }

    /**
     * Lookup table for 2.4 GHz channels 1 to 14 and the listed 5 GHz channels. Channels 1 to 13
     * run in 5 MHz steps from 2412, and channel 14 sits at 2484. Zero maps to 0, and any unlisted
     * value, including other 5 GHz frequencies, maps to -1.
     */
    private int frequencyToChannel(int frequency) {
        int result;
        switch (frequency) {
            case 0:
                result = 0;
                break;
            case 2412:
                result = 1;
                break;
            case 2417:
                result = 2;
                break;
            case 2422:
                result = 3;
                break;
            case 2427:
                result = 4;
                break;
            case 2432:
                result = 5;
                break;
            case 2437:
                result = 6;
                break;
            case 2442:
                result = 7;
                break;
            case 2447:
                result = 8;
                break;
            case 2452:
                result = 9;
                break;
            case 2457:
                result = 10;
                break;
            case 2462:
                result = 11;
                break;
            case 2467:
                result = 12;
                break;
            case 2472:
                result = 13;
                break;
            case 2484:
                result = 14;
                break;
            case 5180:
                result = 36;
                break;
            case 5200:
                result = 40;
                break;
            case 5220:
                result = 44;
                break;
            case 5240:
                result = 48;
                break;
            case 5260:
                result = 52;
                break;
            case 5280:
                result = 56;
                break;
            case 5300:
                result = 60;
                break;
            case 5320:
                result = 64;
                break;
            case 5500:
                result = 100;
                break;
            case 5520:
                result = 104;
                break;
            case 5540:
                result = 108;
                break;
            case 5560:
                result = 112;
                break;
            case 5580:
                result = 116;
                break;
            case 5600:
                result = 120;
                break;
            case 5620:
                result = 124;
                break;
            case 5640:
                result = 128;
                break;
            case 5660:
                result = 132;
                break;
            case 5680:
                result = 136;
                break;
            case 5700:
                result = 140;
                break;
            case 5745:
                result = 149;
                break;
            case 5765:
                result = 153;
                break;
            case 5785:
                result = 157;
                break;
            case 5805:
                result = 161;
                break;
            case 5825:
                result = 165;
                break;
            default:
                result = -1;
                break;
        }
        return result;
    }

    /**
     * On GSM-family radios, a readable LTE RSRP wins; otherwise the dBm is derived from the GSM
     * ASU. On CDMA radios, -120 marks a missing value: a missing CDMA value takes the EVDO one,
     * and when both are present the lower is kept. For example, CDMA -85 and EVDO -90 give -90.
     */
    private int getSignalDbm(SignalStrength ss) {
        int dbm = -1;
        if (ss.isGsm()) {
            int lteRsrp = getLteRsrp(ss);
            if (lteRsrp == Integer.MAX_VALUE) {
                dbm = getGsmDbm(ss);
            } else {
                dbm = lteRsrp;
            }
        } else {
            int cdmaDbm = ss.getCdmaDbm();
            int evdoDbm = ss.getEvdoDbm();
            if (evdoDbm != -120) {
                if (cdmaDbm == -120) {
                    cdmaDbm = evdoDbm;
                } else if (cdmaDbm >= evdoDbm) {
                    cdmaDbm = evdoDbm;
                }
            }
            dbm = cdmaDbm;
        }
        return dbm;
    }

    /**
     * On GSM-family radios, level 0 from getSignalLevel selects the raw GSM strength; otherwise
     * the ASU is RSRP plus 140 from getGsmAsu. On CDMA radios, the lower of the CDMA and EVDO
     * levels is used. Both helpers return 99 below their lowest band, so CDMA 4 with EVDO 99 gives
     * 4.
     */
    private int getSignalAsu(SignalStrength ss) {
        int asu;
        if (ss.isGsm()) {
            if (getSignalLevel(ss) == 0) {
                asu = ss.getGsmSignalStrength();
            } else {
                asu = getGsmAsu(ss);
            }
        } else {
            int cdmaLevel = getCdmaLevel(ss);
            int evdoLevel = getEvdoLevel(ss);
            if (evdoLevel != 0) {
                if (cdmaLevel == 0) {
                    cdmaLevel = evdoLevel;
                } else if (cdmaLevel >= evdoLevel) {
                    cdmaLevel = evdoLevel;
                }
            }
            asu = cdmaLevel;
        }
        return asu;
    }

    /**
     * Overwrites the field only when an address is known: the address while Wi-Fi is active,
     * otherwise null. With no usable network the field is cleared. A usable network with no
     * address yet leaves the old value in place.
     */
    private void updateWlanExternalIp(ConnectivityManager connectivityManager) {
        if (HttpUtil.isNetworkAvailable(mApplication)) {
            if (!TextUtils.isEmpty(mExternalIpAddress)) {
                mWlanSignal.wlanSignalExternalIp = (connectivityManager.getActiveNetworkInfo() != null &&
                        connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) ? mExternalIpAddress : null;
            }
        } else {
            mWlanSignal.wlanSignalExternalIp = null;
        }
    }

    /**
     * With a usable network and a known external address, it refreshes the local IP and shows the
     * external address. The wifi_ip suffix is added unless the active network is mobile. Without a
     * usable network, both fields get fixed notices.
     */
    private void updateMobileIp(ConnectivityManager cm, WifiManager wm) {
        if (HttpUtil.isNetworkAvailable(mApplication)) {
            if (!TextUtils.isEmpty(mExternalIpAddress)) {
                mMobileSignal.mobileSignalIp = getNetworkIpAddress(cm, wm);
                mMobileSignal.mobileSignalExternalIp = mExternalIpAddress +
                        ((cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) ?
                                "" : mApplication.getString(R.string.wifi_ip));
            }
        } else {
            mMobileSignal.mobileSignalIp = mApplication.getString(R.string.not_connected_to_the_internet);
            mMobileSignal.mobileSignalExternalIp = mApplication.getString(R.string.can_not_get_external_ip);
        }
    }

    /**
     * Nothing changes when there is no cell location. A SIM operator longer than three characters
     * is split into MCC and MNC, so 12345 gives 123 and 45, each with its suffix. Otherwise the
     * network operator is used, and CDMA locations take the MNC from the system ID unless that ID
     * is -1.
     */
    private void updateMobileOperator(TelephonyManager tm) {
        CellLocation cellLocation = tm.getCellLocation();
        if (cellLocation != null) {
            String netOpt = tm.getSimOperator();
            if (TextUtils.isEmpty(netOpt) || netOpt.length() <= 3) {
                netOpt = tm.getNetworkOperator();
                if (cellLocation instanceof CdmaCellLocation) {
                    if (!TextUtils.isEmpty(netOpt) && netOpt.length() >= 3) {
                        mMobileSignal.mobileSignalMcc = netOpt.substring(0, 3) + mApplication.getString(R.string.mobile_country_code);
                    }
                    int sid = ((CdmaCellLocation) cellLocation).getSystemId();
                    if (sid != -1) {
                        mMobileSignal.mobileSignalMnc = sid + mApplication.getString(R.string.mobile_network_code);
                    } else if (!TextUtils.isEmpty(netOpt) && netOpt.length() > 3) {
                        mMobileSignal.mobileSignalMnc = netOpt.substring(3) + mApplication.getString(R.string.mobile_network_code);
                    }
                } else if (!TextUtils.isEmpty(netOpt) && netOpt.length() > 3) {
                    mMobileSignal.mobileSignalMcc = netOpt.substring(0, 3) + mApplication.getString(R.string.mobile_country_code);
                    mMobileSignal.mobileSignalMnc = netOpt.substring(3) + mApplication.getString(R.string.mobile_network_code);
                }
            } else {
                mMobileSignal.mobileSignalMcc = netOpt.substring(0, 3) + mApplication.getString(R.string.mobile_country_code);
                mMobileSignal.mobileSignalMnc = netOpt.substring(3) + mApplication.getString(R.string.mobile_network_code);
            }
        }
    }

    /**
     * An empty SIM operator name falls back to the MNC text passed in. onSignalStrengthsChanged
     * passes that text right after updateMobileOperator refreshed it.
     */
    private void updateSimOperatorName(TelephonyManager tm, String mnc) {
        String simOperatorName = tm.getSimOperatorName();
        if (TextUtils.isEmpty(simOperatorName)) {
            mMobileSignal.mobileSignalSimOperator = mnc;
        } else {
            mMobileSignal.mobileSignalSimOperator = simOperatorName;
        }
    }

    /**
     * The activity text depends on the data state as well as the activity, so both are read from
     * the telephony manager.
     */
    private void updateDataState(TelephonyManager tm) {
        mMobileSignal.mobileSignalDataState = getDataStateName(tm.getDataState());
        mMobileSignal.mobileSignalDataActivity = getDataActivityText(tm.getDataActivity(), tm.getDataState());
        mMobileSignal.mobileSignalNetType = getNetworkTypeName(tm.getNetworkType());
    }

    /**
     * Works in two stages. The legacy CellLocation writes the text first, then from API 17 the
     * first registered GSM, CDMA, LTE or WCDMA entry of getAllCellInfo overwrites it and ends the
     * loop. A null or empty list returns early and keeps the legacy text, and unregistered entries
     * are skipped.
     */
    private void updateCellInfo(TelephonyManager tm) {
        CellLocation cl = tm.getCellLocation();
        String newline = System.getProperty("line.separator");
        if (cl != null) {
            if (cl instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cl;
                log("getCellInfo -- gsmCellLocation:" + gsmCellLocation);
                StringBuilder sb = new StringBuilder();
                int cellid = gsmCellLocation.getCid();
                int lac = gsmCellLocation.getLac();
                int psc = gsmCellLocation.getPsc();
                // Cell IDs above 32767 are shown twice, as the low 16 bits and as the full value.
                // For example, 65537 shows as 1 and as 65537.
                if (cellid >= 0) {
                    if (cellid > 32767) {
                        sb.append(cellid & 0xffff).append(mApplication.getString(R.string.cell_id_short)).append(newline);
                        sb.append(cellid).append(mApplication.getString(R.string.cell_id_long)).append(newline);
                    } else {
                        sb.append(cellid).append(mApplication.getString(R.string.cell_id)).append(newline);
                    }
                }
                if (lac >= 0) {
                    sb.append(lac).append(mApplication.getString(R.string.local_area_code)).append(newline);
                }
                if (psc >= 0) {
                    sb.append(psc).append(mApplication.getString(R.string.primary_scrambling_code)).append(newline);
                }
                // Every part ends with a separator, and only the trailing one is removed. When no
                // part qualifies, the text becomes empty and replaces any earlier value.
                if (sb.toString().endsWith(newline)) {
                    sb.delete(sb.length() - newline.length(), sb.length());
                }
                mMobileSignal.mobileSignalCell = sb.toString();
            } else if (cl instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cl;
                log("getCellInfo -- cdmaCellLocation:" + cdmaCellLocation);
                StringBuilder sb = new StringBuilder();
                int sid = cdmaCellLocation.getSystemId();
                int nid = cdmaCellLocation.getNetworkId();
                int bid = cdmaCellLocation.getBaseStationId();
                // Latitude and longitude use Integer.MAX_VALUE for unknown, so they are checked
                // against that value rather than for a negative number.
                int latitude = cdmaCellLocation.getBaseStationLatitude();
                int longitude = cdmaCellLocation.getBaseStationLongitude();
                if (sid >= 0) {
                    sb.append(sid).append(mApplication.getString(R.string.system_id)).append(newline);
                }
                if (nid >= 0) {
                    sb.append(nid).append(mApplication.getString(R.string.network_id)).append(newline);
                }
                if (bid >= 0) {
                    sb.append(bid).append(mApplication.getString(R.string.base_station_id)).append(newline);
                }
                if (latitude != Integer.MAX_VALUE) {
                    sb.append(latitude).append(mApplication.getString(R.string.base_station_latitude)).append(newline);
                }
                if (longitude != Integer.MAX_VALUE) {
                    sb.append(longitude).append(mApplication.getString(R.string.base_station_longitude)).append(newline);
                }
                if (sb.toString().endsWith(newline)) {
                    sb.delete(sb.length() - newline.length(), sb.length());
                }
                mMobileSignal.mobileSignalCell = sb.toString();
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            final List<CellInfo> cellInfoList = tm.getAllCellInfo();
            if (cellInfoList == null || cellInfoList.isEmpty()) {
                return;
            }
            for (CellInfo cellInfo : cellInfoList) {
                log("getCellInfo -- cellInfo:" + cellInfo);
                if (cellInfo instanceof CellInfoGsm) {
                    final CellInfoGsm cellInfoGsm = (CellInfoGsm) cellInfo;
                    final CellIdentityGsm identityGsm = cellInfoGsm.getCellIdentity();
                    if (cellInfoGsm.isRegistered() && identityGsm != null) {
                        StringBuilder sb = new StringBuilder();
                        int cellid = identityGsm.getCid();
                        int lac = identityGsm.getLac();
                        int psc = identityGsm.getPsc();
                        // CellIdentity getters report Integer.MAX_VALUE for unknown fields, so
                        // that value is excluded along with negative ones.
                        if (cellid >= 0 && cellid != Integer.MAX_VALUE) {
                            if (cellid > 32767) {
                                sb.append(cellid & 0xffff).append(mApplication.getString(R.string.cell_id_short)).append(newline);
                                sb.append(cellid).append(mApplication.getString(R.string.cell_id_long)).append(newline);
                            } else {
                                sb.append(cellid).append(mApplication.getString(R.string.cell_id)).append(newline);
                            }
                        }
                        if (lac >= 0 && lac != Integer.MAX_VALUE) {
                            sb.append(lac).append(mApplication.getString(R.string.local_area_code)).append(newline);
                        }
                        if (psc >= 0 && psc != Integer.MAX_VALUE) {
                            sb.append(psc).append(mApplication.getString(R.string.primary_scrambling_code)).append(newline);
                        }
                        if (sb.toString().endsWith(newline)) {
                            sb.delete(sb.length() - newline.length(), sb.length());
                        }
                        mMobileSignal.mobileSignalCell = sb.toString();
                        break;
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    final CellInfoCdma cellInfoCdma = (CellInfoCdma) cellInfo;
                    final CellIdentityCdma identityCdma = cellInfoCdma.getCellIdentity();
                    if (cellInfoCdma.isRegistered() && identityCdma != null) {
                        StringBuilder sb = new StringBuilder();
                        int sid = identityCdma.getSystemId();
                        int nid = identityCdma.getNetworkId();
                        int bid = identityCdma.getBasestationId();
                        int latitude = identityCdma.getLatitude();
                        int longitude = identityCdma.getLongitude();
                        if (sid >= 0) {
                            sb.append(sid).append(mApplication.getString(R.string.system_id)).append(newline);
                        }
                        if (nid >= 0) {
                            sb.append(nid).append(mApplication.getString(R.string.network_id)).append(newline);
                        }
                        if (bid >= 0) {
                            sb.append(bid).append(mApplication.getString(R.string.base_station_id)).append(newline);
                        }
                        if (latitude != Integer.MAX_VALUE) {
                            sb.append(latitude).append(mApplication.getString(R.string.base_station_latitude)).append(newline);
                        }
                        if (longitude != Integer.MAX_VALUE) {
                            sb.append(longitude).append(mApplication.getString(R.string.base_station_longitude)).append(newline);
                        }
                        if (sb.toString().endsWith(newline)) {
                            sb.delete(sb.length() - newline.length(), sb.length());
                        }
                        mMobileSignal.mobileSignalCell = sb.toString();
                        break;
                    }
                } else if (cellInfo instanceof CellInfoLte) {
                    final CellInfoLte cellInfoLte = (CellInfoLte) cellInfo;
                    final CellIdentityLte identityLte = cellInfoLte.getCellIdentity();
                    if (cellInfoLte.isRegistered() && identityLte != null) {
                        StringBuilder sb = new StringBuilder();
                        int ci = identityLte.getCi();
                        int pci = identityLte.getPci();
                        int tac = identityLte.getTac();
                        // The LTE cell identity is checked only against Integer.MAX_VALUE, so a
                        // negative value is still shown.
                        if (ci != Integer.MAX_VALUE) {
                            sb.append(ci).append(mApplication.getString(R.string.cell_identity)).append(newline);
                        }
                        if (pci >= 0 && pci != Integer.MAX_VALUE) {
                            sb.append(pci).append(mApplication.getString(R.string.physical_cell_id)).append(newline);
                        }
                        if (tac != Integer.MAX_VALUE) {
                            sb.append(tac).append(mApplication.getString(R.string.tracking_area_code)).append(newline);
                        }
                        if (sb.toString().endsWith(newline)) {
                            sb.delete(sb.length() - newline.length(), sb.length());
                        }
                        mMobileSignal.mobileSignalCell = sb.toString();
                        break;
                    }
                } else if (cellInfo instanceof CellInfoWcdma) {
                    // CellInfoWcdma exists only from API 18, one level above the API 17 check that
                    // guards the loop, so the cast is guarded separately.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        final CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) cellInfo;
                        final CellIdentityWcdma identityWcdma = cellInfoWcdma.getCellIdentity();
                        if (cellInfoWcdma.isRegistered() && identityWcdma != null) {
                            StringBuilder sb = new StringBuilder();
                            int cellid = identityWcdma.getCid();
                            int lac = identityWcdma.getLac();
                            int psc = identityWcdma.getPsc();
                            if (cellid >= 0 && cellid != Integer.MAX_VALUE) {
                                if (cellid > 32767) {
                                    sb.append(cellid & 0xffff).append(mApplication.getString(R.string.cell_id_short)).append(newline);
                                    sb.append(cellid).append(mApplication.getString(R.string.cell_id_long)).append(newline);
                                } else {
                                    sb.append(cellid).append(mApplication.getString(R.string.cell_id)).append(newline);
                                }
                            }
                            if (lac >= 0 && lac != Integer.MAX_VALUE) {
                                sb.append(lac).append(mApplication.getString(R.string.local_area_code)).append(newline);
                            }
                            if (psc >= 0 && psc != Integer.MAX_VALUE) {
                                sb.append(psc).append(mApplication.getString(R.string.primary_scrambling_code)).append(newline);
                            }
                            if (sb.toString().endsWith(newline)) {
                                sb.delete(sb.length() - newline.length(), sb.length());
                            }
                            mMobileSignal.mobileSignalCell = sb.toString();
                            break;
                        }
                    }
                }
            }
        }
    }

    private void updateBatteryInfo() {
        // Passing a null receiver returns the last sticky battery intent without registering
        // anything. The -1 defaults below mark missing extras, and those fields keep their
        // previous values.
        final Intent intent = mApplication.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent != null) {
            final NumberFormat nf = DecimalFormat.getInstance(Locale.getDefault());
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            int volt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            String tech = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            if (level != -1 && scale != -1) {
                // Example: level 45 on scale 50 gives 0.9 × 100, shown as 90%.
                mSystemInfo.systemInfoBatteryCapacity = String.valueOf(Math.round(((float) level / scale) * 100)) + "%";
            }
            if (temp != -1) {
                // Temperature arrives in tenths of a degree Celsius. For example, 312 gives 31.2
                // °C, and 31.2 × 1.8 + 32 = 88.16 rounds to 88.2 °F with one decimal.
                mSystemInfo.systemInfoBatteryTemp = nf.format((float) temp / 10) + mApplication.getString(R.string.unit_celsius) +
                        " (" + nf.format((float) temp / 10 * 1.8f + 32) + mApplication.getString(R.string.unit_fahrenheit) + ")";
            }
            if (volt != -1) {
                mSystemInfo.systemInfoBatteryVoltage = volt + " " + mApplication.getString(R.string.unit_mv);
            }
            if (charging != -1) {
                // Any plugged value other than AC, USB or wireless, including 0 for unplugged,
                // shows the discharging text.
                switch (charging) {
                    case BatteryManager.BATTERY_PLUGGED_AC:
                        mSystemInfo.systemInfoBatteryStatus = mApplication.getString(R.string.battery_ac_charging);
                        break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                        mSystemInfo.systemInfoBatteryStatus = mApplication.getString(R.string.battery_usb_charging);
                        break;
                    case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                        mSystemInfo.systemInfoBatteryStatus = mApplication.getString(R.string.battery_wireless_charging);
                        break;
                    default:
                        mSystemInfo.systemInfoBatteryStatus = mApplication.getString(R.string.battery_discharges);
                        break;
                }
            }
            if (!TextUtils.isEmpty(tech)) {
                mSystemInfo.systemInfoBatteryTech = tech;
            }
        }
    }

    /**
     * Converts seconds to hh:mm:ss. For example, 3725 gives 5 seconds, 62 total minutes, so 2
     * minutes and 1 hour: 01:02:05. The format allows exactly two integer digits, so hours of 100
     * or more keep only their last two digits.
     */
    private String formatUptime(long totalSeconds) {
        final long second = totalSeconds % 60;
        long totalMinutes = (totalSeconds - second) / 60;
        final long minute = totalMinutes % 60;
        final long hour = (totalMinutes - minute) / 60;
        final NumberFormat nf = DecimalFormat.getInstance(Locale.getDefault());
        nf.setMaximumIntegerDigits(2);
        nf.setMinimumIntegerDigits(2);
        return nf.format(hour) + ":" + nf.format(minute) + ":" + nf.format(second);
    }

    private String getPhoneTypeName(int phoneType) {
        String type;
        switch (phoneType) {
            case TelephonyManager.PHONE_TYPE_GSM:
                type = mApplication.getString(R.string.phone_type_gsm);
                break;
            case TelephonyManager.PHONE_TYPE_CDMA:
                type = mApplication.getString(R.string.phone_type_cdma);
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                type = mApplication.getString(R.string.phone_type_sip);
                break;
            // PHONE_TYPE_NONE and any unlisted value share the none text.
            case TelephonyManager.PHONE_TYPE_NONE:
            default:
                type = mApplication.getString(R.string.phone_type_none);
                break;
        }
        return type;
    }

    private String getDataStateName(int state) {
        String dataState;
        switch (state) {
            case TelephonyManager.DATA_CONNECTED:
                dataState = mApplication.getString(R.string.data_connected);
                break;
            case TelephonyManager.DATA_CONNECTING:
                dataState = mApplication.getString(R.string.data_connecting);
                break;
            case TelephonyManager.DATA_SUSPENDED:
                dataState = mApplication.getString(R.string.data_suspended);
                break;
            case TelephonyManager.DATA_DISCONNECTED:
                dataState = mApplication.getString(R.string.data_disconnected);
                break;
            // DATA_UNKNOWN and any unlisted state share the unknown text.
            case TelephonyManager.DATA_UNKNOWN:
            default:
                dataState = mApplication.getString(R.string.unknown);
                break;
        }
        return dataState;
    }

    /**
     * Any value outside 1 to 18 (GPRS to IWLAN) shows the unknown text.
     */
    private String getNetworkTypeName(int networkType) {
        String type;
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                type = mApplication.getString(R.string.network_type_gprs);
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                type = mApplication.getString(R.string.network_type_edge);
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                type = mApplication.getString(R.string.network_type_umts);
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                type = mApplication.getString(R.string.network_type_cdma);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                type = mApplication.getString(R.string.network_type_evdo_0);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                type = mApplication.getString(R.string.network_type_evdo_a);
                break;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                type = mApplication.getString(R.string.network_type_1xrtt);
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                type = mApplication.getString(R.string.network_type_hsdpa);
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                type = mApplication.getString(R.string.network_type_hsupa);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                type = mApplication.getString(R.string.network_type_hspa);
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                type = mApplication.getString(R.string.network_type_iden);
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                type = mApplication.getString(R.string.network_type_evdo_b);
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                type = mApplication.getString(R.string.network_type_lte);
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                type = mApplication.getString(R.string.network_type_ehrpd);
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                type = mApplication.getString(R.string.network_type_hspap);
                break;
            case TelephonyManager.NETWORK_TYPE_GSM:
                type = mApplication.getString(R.string.network_type_gsm);
                break;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                type = mApplication.getString(R.string.network_type_td_scdma);
                break;
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                type = mApplication.getString(R.string.network_type_iwlan);
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                type = mApplication.getString(R.string.unknown);
                break;
        }
        return type;
    }

    /**
     * "-" is shown whenever data is not connected.
     */
    private String getDataActivityText(int dataActivity, int dataState) {
        String text;
        if (dataState == TelephonyManager.DATA_CONNECTED) {
            switch (dataActivity) {
                case TelephonyManager.DATA_ACTIVITY_IN:
                    text = mApplication.getString(R.string.data_activity_in);
                    break;
                case TelephonyManager.DATA_ACTIVITY_OUT:
                    text = mApplication.getString(R.string.data_activity_out);
                    break;
                case TelephonyManager.DATA_ACTIVITY_INOUT:
                    text = mApplication.getString(R.string.data_activity_inout);
                    break;
                case TelephonyManager.DATA_ACTIVITY_DORMANT:
                    text = mApplication.getString(R.string.data_activity_dormant);
                    break;
                // DATA_ACTIVITY_NONE and any unlisted activity share the none text.
                case TelephonyManager.DATA_ACTIVITY_NONE:
                default:
                    text = mApplication.getString(R.string.data_activity_none);
                    break;
            }
        } else {
            text = "-";
        }
        return text;
    }

    /**
     * Computes a level from 0 to 4. The RSRP level comes from the chosen threshold table and the
     * SNR level from fixed bounds; the lower wins when both are valid, one valid level is used
     * alone, and neither falls back to signal-strength bands. Example with the default table: RSRP
     * -100 gives 2, RSSNR 50 gives 3, result 2; the alternate table would put -100 at level 3.
     */
    private int getSignalLevel(SignalStrength ss) {
        int rsrpIconLevel = -1;
        int lteRssnrLevel = -1;
        int result = 0;

        int rsrpThresholdType = 0;
        // getIdentifier returns 0 when the resource does not exist, which selects the alternate
        // table.
        int thresholdTypeId = Resources.getSystem().getIdentifier("config_LTE_RSRP_threshold_type", "integer", "android");
        if (thresholdTypeId == 0) {
            rsrpThresholdType = 1;
        } else {
            rsrpThresholdType = Resources.getSystem().getInteger(thresholdTypeId);
        }
        int[] rsrpThresholds = null;
        if (rsrpThresholdType == 0) {
            rsrpThresholds = rsrpThresholdsDefault;
        } else {
            rsrpThresholds = rsrpThresholdsAlt;
        }
        int lteRsrp = getLteRsrp(ss);
        // Readings above index 5 count as invalid, including the Integer.MAX_VALUE that getLteRsrp
        // returns on failure. Readings below index 0 also leave the level at -1.
        if (lteRsrp > rsrpThresholds[5]) {
            rsrpIconLevel = -1;
        } else if (lteRsrp >= rsrpThresholds[4]) {
            rsrpIconLevel = 4;
        } else if (lteRsrp >= rsrpThresholds[3]) {
            rsrpIconLevel = 3;
        } else if (lteRsrp >= rsrpThresholds[2]) {
            rsrpIconLevel = 2;
        } else if (lteRsrp >= rsrpThresholds[1]) {
            rsrpIconLevel = 1;
        } else if (lteRsrp >= rsrpThresholds[0]) {
            rsrpIconLevel = 0;
        }

        int lteRssnr = getLteRssnr(ss);
        // Values above 300, including Integer.MAX_VALUE from an unreadable field, and values below
        // -200 leave the SNR level at -1.
        if (lteRssnr > 300) {
            lteRssnrLevel = -1;
        } else if (lteRssnr >= 130) {
            lteRssnrLevel = 4;
        } else if (lteRssnr >= 45) {
            lteRssnrLevel = 3;
        } else if (lteRssnr >= 10) {
            lteRssnrLevel = 2;
        } else if (lteRssnr >= -30) {
            lteRssnrLevel = 1;
        } else if (lteRssnr >= -200) {
            lteRssnrLevel = 0;
        }

        if (lteRssnrLevel != -1 && rsrpIconLevel != -1) {
            result = (rsrpIconLevel < lteRssnrLevel) ? rsrpIconLevel : lteRssnrLevel;
        } else if (lteRssnrLevel != -1) {
            result = lteRssnrLevel;
        } else if (rsrpIconLevel != -1) {
            result = rsrpIconLevel;
        } else {
            // Fallback bands. The default 99 from getLteSignalStrength is above 63 and therefore
            // gives 0.
            int lteSignalStrength = getLteSignalStrength(ss);
            if (lteSignalStrength > 63) {
                result = 0;
            } else if (lteSignalStrength >= 12) {
                result = 4;
            } else if (lteSignalStrength >= 8) {
                result = 3;
            } else if (lteSignalStrength >= 5) {
                result = 2;
            } else if (lteSignalStrength >= 0) {
                result = 1;
            } else {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Maps CDMA dBm and Ec/Io each to 16, 8, 4, 2, 1, or 99 below the lowest band, and returns the
     * smaller of the two. Example: -85 dBm gives 4 and Ec/Io -120 gives 2, so the result is 2. If
     * one value is 99, the other decides.
     */
    private int getCdmaLevel(SignalStrength ss) {
        final int cdmaDbm = ss.getCdmaDbm();
        final int cdmaEcio = ss.getCdmaEcio();
        int levelDbm;
        int levelEcio;

        if (cdmaDbm >= -75) {
            levelDbm = 16;
        } else if (cdmaDbm >= -82) {
            levelDbm = 8;
        } else if (cdmaDbm >= -90) {
            levelDbm = 4;
        } else if (cdmaDbm >= -95) {
            levelDbm = 2;
        } else if (cdmaDbm >= -100) {
            levelDbm = 1;
        } else {
            levelDbm = 99;
        }

        if (cdmaEcio >= -90) {
            levelEcio = 16;
        } else if (cdmaEcio >= -100) {
            levelEcio = 8;
        } else if (cdmaEcio >= -115) {
            levelEcio = 4;
        } else if (cdmaEcio >= -130) {
            levelEcio = 2;
        } else if (cdmaEcio >= -150) {
            levelEcio = 1;
        } else {
            levelEcio = 99;
        }

        return (levelDbm < levelEcio) ? levelDbm : levelEcio;
    }

    /**
     * Same scheme for EVDO, using dBm and SNR bands. Example: -70 dBm gives 8 and SNR 4 gives 2,
     * so the result is 2.
     */
    private int getEvdoLevel(SignalStrength ss) {
        int evdoDbm = ss.getEvdoDbm();
        int evdoSnr = ss.getEvdoSnr();
        int levelEvdoDbm;
        int levelEvdoSnr;

        if (evdoDbm >= -65) {
            levelEvdoDbm = 16;
        } else if (evdoDbm >= -75) {
            levelEvdoDbm = 8;
        } else if (evdoDbm >= -85) {
            levelEvdoDbm = 4;
        } else if (evdoDbm >= -95) {
            levelEvdoDbm = 2;
        } else if (evdoDbm >= -105) {
            levelEvdoDbm = 1;
        } else {
            levelEvdoDbm = 99;
        }

        if (evdoSnr >= 7) {
            levelEvdoSnr = 16;
        } else if (evdoSnr >= 6) {
            levelEvdoSnr = 8;
        } else if (evdoSnr >= 5) {
            levelEvdoSnr = 4;
        } else if (evdoSnr >= 3) {
            levelEvdoSnr = 2;
        } else if (evdoSnr >= 1) {
            levelEvdoSnr = 1;
        } else {
            levelEvdoSnr = 99;
        }

        return (levelEvdoDbm < levelEvdoSnr) ? levelEvdoDbm : levelEvdoSnr;
    }

    /**
     * Example: ASU 15 gives -113 + 30 = -83 dBm. ASU values of 99 or -1 mark unknown and give -1,
     * which onSignalStrengthsChanged treats as missing.
     */
    private int getGsmDbm(SignalStrength ss) {
        int dbm;
        int asu = ss.getGsmSignalStrength();
        if (asu == 99 || asu == -1) {
            dbm = -1;
        } else {
            dbm = -113 + 2 * asu;
        }
        return dbm;
    }

    /**
     * Example: RSRP -100 gives ASU 40. An unreadable RSRP gives 255.
     */
    private int getGsmAsu(SignalStrength ss) {
        int lteRsrp = getLteRsrp(ss);
        if (lteRsrp == Integer.MAX_VALUE) {
            return 255;
        } else {
            return lteRsrp + 140;
        }
    }

    /**
     * Reads the private mLteRsrp field by reflection, keeping Integer.MAX_VALUE on failure. When
     * that fails or the value is positive, the space-separated toString text is scanned from token
     * 8 onward for the first integer from -159 to -2 other than -120, such as -97. If none
     * qualifies, the earlier value is returned as is.
     */
    private int getLteRsrp(SignalStrength ss) {
        int lteRsrp = Integer.MAX_VALUE;
        try {
            Field field = ss.getClass().getDeclaredField("mLteRsrp");
            field.setAccessible(true);
            lteRsrp = field.getInt(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (lteRsrp == Integer.MAX_VALUE || lteRsrp > 0) {
            // 利用反射获取lte信号强度失败返回最大值或获取到异常值(>0)则重新手动解析toString()
            String[] tokens = ss.toString().split(" ");
            for (int i = 8; i < tokens.length; i++) {
                String token = tokens[i];
                if (!TextUtils.isEmpty(token) && token.matches("^-?\\d+$")) {
                    int value = Integer.parseInt(token);
                    if (value != 0 && value != 99 && value != Integer.MAX_VALUE && value != -1 && value != -120 && value != -160 && value < 0 && value > -160) {
                        lteRsrp = value;
                        break;
                    }
                }
            }
        }
        return lteRsrp;
    }

    /**
     * Reads a private field by reflection. It returns 99 when the field is unreadable, which
     * getSignalLevel's fallback bands map to level 0.
     */
    private int getLteSignalStrength(SignalStrength ss) {
        int signal = 99;
        try {
            Field field = ss.getClass().getDeclaredField("mLteSignalStrength");
            field.setAccessible(true);
            signal = field.getInt(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signal;
    }

    /**
     * Returns Integer.MAX_VALUE when the private field is unreadable, which getSignalLevel maps to
     * an SNR level of -1.
     */
    private int getLteRssnr(SignalStrength ss) {
        int lteRssnr = Integer.MAX_VALUE;
        try {
            Field field = ss.getClass().getDeclaredField("mLteRssnr");
            field.setAccessible(true);
            lteRssnr = field.getInt(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lteRssnr;
    }

    private boolean isIpAddress(String ip) {
        final Pattern ipv4Pattern = Pattern.compile("(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])");
        final Pattern ipv6Pattern = Pattern.compile("([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}");
        return !TextUtils.isEmpty(ip) && !"127.0.0.1".equals(ip) && (ipv4Pattern.matcher(ip).matches() || ipv6Pattern.matcher(ip).matches());
    }

    /**
     * Only text that parses as a JSON object returns true; an array or a bare value returns false.
     */
    private boolean isJsonString(String content) {
        try {
            new JSONObject(content);
            return true;
        } catch (JSONException e) {
            log(e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Posts the shared model instance itself on the private bus, not a copy.
     */
    private void reportObject(BaseObject baseObject) {
        mEventBus.post(baseObject);
    }

    //-------------- external ip ---------------------
    private void fetchExternalIp() {
        // Clears the previous address and starts three lookups in parallel. Each thread makes its
        // HTTP request outside the lock and takes LOCK only to store a result, so the first valid
        // address wins and later ones are ignored. When called from onBroadcastReceived, the lock
        // is already held and is simply re-entered.
        synchronized (LOCK) {
            log("startFetchIpAddress");
            mExternalIpAddress = null;
            Thread ip2CountryThread = new Ip2CountryThread();
            Thread ipInfoThread = new IpInfoThread();
            Thread awsCheckIpThread = new AwsCheckIpThread();

            ip2CountryThread.setName(Ip2CountryThread.class.getSimpleName());
            ipInfoThread.setName(IpInfoThread.class.getSimpleName());
            awsCheckIpThread.setName(AwsCheckIpThread.class.getSimpleName());

            ip2CountryThread.start();
            ipInfoThread.start();
            awsCheckIpThread.start();
        }
    }

    /**
     * Reads the ip member of the JSON reply. It stores the address only if it passes isIpAddress
     * and no valid address is stored yet, then notify wakes one thread waiting on LOCK, if any.
     * Network, parsing and missing-member errors are caught and swallowed.
     */
    private final class Ip2CountryThread extends Thread {
        @Override
        public void run() {
            String name = getName();
            try {
                log(name + " -- start...");
                final String url = "http://ip2country.sourceforge.net/ip2c.php?format=JSON";
                log(name + " -- url:" + url);
                final String ipAddress;
                final String content = HttpUtil.get(url, null);
                log(name + " -- response:" + content);
                if (!TextUtils.isEmpty(content)) {
                    if (isJsonString(content)) {
                        ipAddress = new JSONObject(content).getString("ip");
                        synchronized (LOCK) {
                            if (isIpAddress(ipAddress)) {
                                if (!isIpAddress(mExternalIpAddress)) {
                                    mExternalIpAddress = ipAddress;
                                    LOCK.notify();
                                    log(name + " -- notify... mExternalIpAddress=" + mExternalIpAddress);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log(e.getLocalizedMessage());
            }
            log(name + " -- done...");
        }
    }

    /**
     * Same store-once protocol as Ip2CountryThread, using the ip member of a different service's
     * JSON reply.
     */
    private final class IpInfoThread extends Thread {
        @Override
        public void run() {
            String name = getName();
            try {
                log(name + " -- start...");
                final String url = "http://ipinfo.io/json";
                log(name + " -- url:" + url);
                final String ipAddress;
                final String content = HttpUtil.get(url, null);
                log(name + " -- response:" + content);
                if (!TextUtils.isEmpty(content)) {
                    if (isJsonString(content)) {
                        ipAddress = new JSONObject(content).getString("ip");
                        synchronized (LOCK) {
                            if (isIpAddress(ipAddress)) {
                                if (!isIpAddress(mExternalIpAddress)) {
                                    mExternalIpAddress = ipAddress;
                                    LOCK.notify();
                                    log(name + " -- notify... mExternalIpAddress=" + mExternalIpAddress);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log(e.getLocalizedMessage());
            }
            log(name + " -- done...");
        }
    }

    /**
     * The reply is plain text rather than JSON, and the entire body is passed to isIpAddress. It
     * is stored only if that whole string matches one of the address patterns.
     */
    private final class AwsCheckIpThread extends Thread {
        @Override
        public void run() {
            String name = getName();
            try {
                log(name + " -- start...");
                final String url = "http://checkip.amazonaws.com";
                log(name + " -- url:" + url);
                final String ipAddress;
                final String content = HttpUtil.get(url, null);
                log(name + " -- response:" + content);
                if (!TextUtils.isEmpty(content)) {
                    ipAddress = content;
                    synchronized (LOCK) {
                        if (isIpAddress(ipAddress)) {
                            if (!isIpAddress(mExternalIpAddress)) {
                                mExternalIpAddress = ipAddress;
                                LOCK.notify();
                                log(name + " -- notify... mExternalIpAddress=" + mExternalIpAddress);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log(e.getLocalizedMessage());
            }
            log(name + " -- done...");
        }
    }

    // logging is disabled
    private void log(String message) {
    }
}
