/*
 * Hosts the app's pages as fragments that replace one another in the activity's content view, with
 * the options menu choosing the page by item id. Creating the activity starts MainService and
 * finishing it stops the service, so the service's lifetime follows this activity's and survives
 * rotations. Each resume reapplies the keep-screen-on window flag from the default shared
 * preferences, so a change made on the settings page is applied the next time the activity
 * resumes.
 */
package me.lam.mydevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import me.lam.mydevice.fragments.MobileSignalDialChartFragment;
import me.lam.mydevice.fragments.MobileSignalFragment;
import me.lam.mydevice.fragments.SettingsFragment;
import me.lam.mydevice.fragments.SystemInfoFragment;
import me.lam.mydevice.fragments.WlanSignalDialChartFragment;
import me.lam.mydevice.fragments.WlanSignalFragment;

/**
 * Launcher activity: shows one page at a time, chosen from the options menu, and keeps
 * MainService running while it lives.
 */
public class MainActivity extends Activity {

    /** Key of the CheckBoxPreference in R.xml.settings. */
    public static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, recreation included; a service that is already running gets
        // another start call, not a second instance.
        startService(new Intent(this, MainService.class));
        // On recreation the fragment manager restores the last page by itself; showing the first
        // page again would throw away the page the user had open.
        if (savedInstanceState == null) {
            showPage(R.id.page_system_info);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Defaults to true, so the screen stays on until the preference is turned off; the else
        // branch clears the flag because the window keeps it across resumes.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_KEEP_SCREEN_ON, true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu item ids double as page ids; an id that showPage doesn't know falls through to the
        // platform's handling.
        return showPage(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Puts the page's fragment in the container and its title in the action bar. */
    private boolean showPage(int pageId) {
        Fragment page;
        int title;
        if (pageId == R.id.page_system_info) {
            page = new SystemInfoFragment();
            title = R.string.page_system_info;
        } else if (pageId == R.id.page_wlan_signal) {
            page = new WlanSignalFragment();
            title = R.string.page_wlan_signal;
        } else if (pageId == R.id.page_wlan_signal_dial_chart) {
            page = new WlanSignalDialChartFragment();
            title = R.string.page_wlan_signal_dial_chart;
        } else if (pageId == R.id.page_mobile_signal) {
            page = new MobileSignalFragment();
            title = R.string.page_mobile_signal;
        } else if (pageId == R.id.page_mobile_signal_dial_chart) {
            page = new MobileSignalDialChartFragment();
            title = R.string.page_mobile_signal_dial_chart;
        } else if (pageId == R.id.page_settings) {
            page = new SettingsFragment();
            title = R.string.page_settings;
        } else {
            return false;
        }
        // replace removes whichever page is in the content view, so only one page shows at a time;
        // commit performs the swap later on the main thread.
        getFragmentManager().beginTransaction().replace(android.R.id.content, page).commit();
        setTitle(title);
        return true;
    }

    @Override
    protected void onDestroy() {
        // A configuration change destroys the activity without finishing it, so stopping only on a
        // real finish keeps collection going across rotations.
        if (isFinishing()) {
            stopService(new Intent(this, MainService.class));
        }
        super.onDestroy();
    }
}
