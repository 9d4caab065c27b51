package me.lam.mydevice.fragments;

import android.os.Bundle;

import me.lam.mydevice.R;

public class SettingsFragment extends com.a.a.a.a_2 {

    @Override
    public void f(Bundle savedInstanceState) {
        super.f(savedInstanceState);
        // Uses the same R.xml.settings resource whose defaults MyDeviceApplication writes at
        // startup.
        c(R.xml.settings);
    }
}
