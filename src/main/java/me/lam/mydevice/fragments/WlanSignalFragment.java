/*
 * Shows WlanSignal fields as text: the base class pairs each field with its "<field>TextView" in
 * fragment_wlan_signal and fills them. The empty public constructor lets the framework re-create
 * the fragment.
 */
package me.lam.mydevice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.lam.mydevice.R;
import me.lam.mydevice.models.WlanSignal;

public class WlanSignalFragment extends FieldBindingFragment<WlanSignal> {

    public WlanSignalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wlan_signal, container, false);
    }

    @Override
    Class<WlanSignal> getModelClass() {
        return WlanSignal.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
