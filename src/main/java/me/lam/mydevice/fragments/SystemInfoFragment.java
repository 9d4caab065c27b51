/*
 * Shows SystemInfo as text: the base class pairs each field with its "<field>TextView" in
 * fragment_system_info and fills them when data arrives. The empty public constructor lets the
 * framework re-create the fragment.
 */
package me.lam.mydevice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.lam.mydevice.R;
import me.lam.mydevice.models.SystemInfo;

public class SystemInfoFragment extends FieldBindingFragment<SystemInfo> {

    public SystemInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_system_info, container, false);
    }

    @Override
    Class<SystemInfo> getModelClass() {
        return SystemInfo.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
