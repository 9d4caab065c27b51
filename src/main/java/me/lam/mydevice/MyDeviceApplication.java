/*
 * Loads the defaults declared in R.xml.settings into shared preferences at process start; with
 * readAgain false, they are applied only once.
 */
package me.lam.mydevice;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.preference.PreferenceManager;

public class MyDeviceApplication extends Application {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
    }

}
