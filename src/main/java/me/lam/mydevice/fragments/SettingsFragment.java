/*
 * Shows the preference screen from R.xml.settings, whose defaults MyDeviceApplication loads at
 * start-up.
 */
package me.lam.mydevice.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import me.lam.mydevice.R;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
