/*
 * Shows the mobile signal as text only: the base class pairs each MobileSignal field with its
 * "<field>TextView" in fragment_mobile_signal and fills them. The empty public constructor lets
 * the framework re-create the fragment.
 */
package me.lam.mydevice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.lam.mydevice.R;
import me.lam.mydevice.models.MobileSignal;

public class MobileSignalFragment extends FieldBindingFragment<MobileSignal> {

    public MobileSignalFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_signal, container, false);
    }

    @Override
    Class<MobileSignal> getModelClass() {
        return MobileSignal.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
