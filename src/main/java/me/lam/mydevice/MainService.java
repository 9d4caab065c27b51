/*
 * Runs in the background as a started service and keeps DeviceInfoCollector fed from three
 * sources: connectivity broadcasts, telephony callbacks, and a worker thread that wakes about once
 * a second. Every source reaches the collector through
 * DeviceInfoCollector.getInstance(getApplication()), so all of them act on one shared collector.
 * onCreate sets the volatile running flag, then registers the receiver and the listener and starts
 * the thread. onDestroy clears the flag, unregisters both, then joins the thread, so no polling
 * pass or registration is left once it returns.
 */
package me.lam.mydevice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

import me.lam.mydevice.collector.DeviceInfoCollector;

public class MainService extends Service {


    /**
     * Held so onDestroy can stop updates on the same manager the listener was registered with.
     */
    private TelephonyManager telephonyManager;
    /**
     * Kept so the same instance can be passed back with LISTEN_NONE in onDestroy; passing a new
     * listener there would leave this one registered.
     */
    private PhoneStateListener phoneStateListener;
    private Thread monitorThread;
    /**
     * Written on the main thread and read by the worker loop; volatile makes the false written in
     * onDestroy visible to the loop at its next check.
     */
    private volatile boolean running;

    /**
     * Passes each connectivity intent to the collector as received; registered for
     * CONNECTIVITY_ACTION in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceInfoCollector.getInstance(getApplication()).onBroadcastReceived(intent);
        }
    };

    public MainService() {
    }

    /**
     * Builds one listener for the device's API level and registers it with the matching event
     * mask. Each callback logs its argument and notifies the collector. Only the service-state and
     * signal-strength callbacks pass their argument on; the rest only report that something
     * changed.
     */
    @SuppressWarnings("Since15")
    private void registerPhoneStateListener() {
        telephonyManager = (TelephonyManager) getApplication().getSystemService(TELEPHONY_SERVICE);

        // From JELLY_BEAN_MR1 on, the listener also handles onCellInfoChanged and the mask adds
        // LISTEN_CELL_INFO; the older branch keeps the other five events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            phoneStateListener = new PhoneStateListener() {

                @Override
                public void onCellInfoChanged(List<CellInfo> cellInfos) {
                    log("onCellInfoChanged -- cellInfo:" + cellInfos);
                    DeviceInfoCollector.getInstance(getApplication()).onCellInfoChanged();
                }

                @Override
                public void onCellLocationChanged(CellLocation location) {
                    log("onCellLocationChanged -- location:" + location);
                    DeviceInfoCollector.getInstance(getApplication()).onCellLocationChanged();
                }

                @Override
                public void onDataActivity(int direction) {
                    log("onDataActivity -- direction:" + direction);
                    DeviceInfoCollector.getInstance(getApplication()).onDataActivityChanged();
                }

                @Override
                public void onDataConnectionStateChanged(int state, int networkType) {
                    log("onDataConnectionStateChanged -- state:" + state + ", networkType:" + networkType);
                    DeviceInfoCollector.getInstance(getApplication()).onDataConnectionChanged();
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    log("onServiceStateChanged -- serviceState:" + serviceState);
                    DeviceInfoCollector.getInstance(getApplication()).onServiceStateChanged(serviceState);
                }

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    log("onSignalStrengthsChanged -- signalStrength:" + signalStrength);
                    DeviceInfoCollector.getInstance(getApplication()).onSignalStrengthsChanged(signalStrength);
                }
            };

            // The mask decides which overrides get called; an override whose flag is missing here
            // would never run.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_INFO
                    | PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_DATA_ACTIVITY
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        } else {
            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCellLocationChanged(CellLocation location) {
                    log("onCellLocationChanged -- location:" + location);
                    DeviceInfoCollector.getInstance(getApplication()).onCellLocationChanged();
                }

                @Override
                public void onDataActivity(int direction) {
                    log("onDataActivity -- direction:" + direction);
                    DeviceInfoCollector.getInstance(getApplication()).onDataActivityChanged();
                }

                @Override
                public void onDataConnectionStateChanged(int state, int networkType) {
                    log("onDataConnectionStateChanged -- state:" + state + ", networkType:" + networkType);
                    DeviceInfoCollector.getInstance(getApplication()).onDataConnectionChanged();
                }

                @Override
                public void onServiceStateChanged(ServiceState serviceState) {
                    log("onServiceStateChanged -- serviceState:" + serviceState);
                    DeviceInfoCollector.getInstance(getApplication()).onServiceStateChanged(serviceState);
                }

                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    log("onSignalStrengthsChanged -- signalStrength:" + signalStrength);
                    DeviceInfoCollector.getInstance(getApplication()).onSignalStrengthsChanged(signalStrength);
                }
            };

            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION
                    | PhoneStateListener.LISTEN_DATA_ACTIVITY
                    | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                    | PhoneStateListener.LISTEN_SERVICE_STATE
                    | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    private void startMonitorThread() {
        // Fetched once from the application context and captured by the thread for every later
        // read.
        final WifiManager wifiManager = (WifiManager) getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        monitorThread = new Thread() {

            // Starts at Integer.MIN_VALUE, so the first reading counts as a change unless it
            // equals that value.
            private int lastRssi = Integer.MIN_VALUE;

            // Falls back to -127 when getConnectionInfo returns null. The value only detects
            // change and is not passed to the collector.
            private int readRssi() {
                int rssi = -127;
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo != null) {
                    rssi = connectionInfo.getRssi();
                    log("getRssi -- rssi:" + rssi);
                }
                return rssi;
            }

            @Override
            public void run() {
                while (running) {
                    int rssi = readRssi();
                    // readWlanSignal runs only when the RSSI moved; readings of -60, -60, -62
                    // trigger it on the first and third passes.
                    if (lastRssi != rssi) {
                        lastRssi = rssi;
                        DeviceInfoCollector.getInstance(getApplication()).readWlanSignal();
                    }
                    // System info is read and data saved on every pass, whether or not the RSSI
                    // changed.
                    DeviceInfoCollector.getInstance(getApplication()).readSystemInfo();
                    DeviceInfoCollector.getInstance(getApplication()).saveData();
                    // Sets the poll period at one second plus the time the collector calls take.
                    // It also bounds how long a stop request waits for the loop to notice.
                    SystemClock.sleep(1000);
                }
            }
        };
        monitorThread.start();
    }

    /**
     * Calls stay in place but print nothing; the message strings are still built at each call
     * site.
     */
    private void log(String msg) {
        // logging is disabled
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only when started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be true before startMonitorThread runs, or the loop would read false and end at
        // once.
        running = true;

        // monitor network connectivity changed
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // monitor phone state changed
        registerPhoneStateListener();
        // start timer thread, read data each second
        startMonitorThread();

    }

    @Override
    public void onDestroy() {

        // Cleared first so the loop can finish its current pass and exit, which lets the join
        // below return.
        running = false;

        // unregister receiver
        unregisterReceiver(connectivityReceiver);
        // Both are set in registerPhoneStateListener. Nulling them afterwards makes a repeated
        // call skip this block.
        if (telephonyManager != null && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            telephonyManager = null;
            phoneStateListener = null;
        }

        if (monitorThread != null) {
            try {
                // Blocks the calling thread until the loop ends, which can take up to one sleep
                // plus one pass of collector work.
                monitorThread.join();
            } catch (InterruptedException e) {
                // An interrupt ends the wait early; the message goes to the no-op log, and finally
                // still drops the reference.
                log(e.getMessage());
            } finally {
                monitorThread = null;
            }
        }

        super.onDestroy();
    }

}
