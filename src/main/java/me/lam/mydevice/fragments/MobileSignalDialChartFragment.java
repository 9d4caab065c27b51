/*
 * Shows the mobile signal both as bound text fields and on a dial gauge. onViewCreated sets the
 * gauge to a 0..60 scale with labels shifted by -110, so the dial reads -110..-50 dBm, and gives
 * it color bands and colors taken from the unit label. The typed onEventMainThread hides the dBm
 * or ASU text when it holds a value treated as missing, then moves the needle to the clamped,
 * shifted dBm. onResume sends the collector's current MobileSignal through that typed method.
 */
package me.lam.mydevice.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.lam.mydevice.R;
import me.lam.mydevice.collector.DeviceInfoCollector;
import me.lam.mydevice.models.MobileSignal;
import me.lam.mydevice.views.GaugeView;

public class MobileSignalDialChartFragment extends FieldBindingFragment<MobileSignal> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mobile_signal_dial_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super binds the text fields first. The gauge id does not end in "TextView", so the gauge
        // is set up here and not by the base binding.
        super.onViewCreated(view, savedInstanceState);

        GaugeView mobileSignalNetStrengthDbmIntGaugeView = view.findViewById(R.id.mobileSignalNetStrengthDbmIntGaugeView);
        mobileSignalNetStrengthDbmIntGaugeView.setLabelConverter(new GaugeView.LabelConverter() {
            @Override
            public String getLabelFor(double value, double maxValue) {
                // [-110, -50] -> [0,60]
                return String.valueOf((int)Math.round(value) - 110);
            }
        });
        mobileSignalNetStrengthDbmIntGaugeView.setMaxValue(60.0D);
        // With a step of 10 the major ticks sit at 0, 10 ... 60, labelled -110, -100 ... -50.
        mobileSignalNetStrengthDbmIntGaugeView.setMajorTickStep(10.0D);
        mobileSignalNetStrengthDbmIntGaugeView.setMinorTicks(9);
        // Bands in gauge units: red -5..7 covers labels -115..-103, blue 7..37 covers -103..-73,
        // green 37..65 covers -73..-45. The outer ends reach 5 past the scale.
        mobileSignalNetStrengthDbmIntGaugeView.addColorRange(-5.0D, 7.0D, ContextCompat.getColor(getContext(), R.color.holo_red_light));
        mobileSignalNetStrengthDbmIntGaugeView.addColorRange(7.0D, 37.0D, ContextCompat.getColor(getContext(), R.color.holo_blue_light));
        // The top bound follows getMaxValue, so this call must come after setMaxValue; here it is
        // 65.
        mobileSignalNetStrengthDbmIntGaugeView.addColorRange(37.0D, 5.0D + mobileSignalNetStrengthDbmIntGaugeView.getMaxValue(), ContextCompat.getColor(getContext(), R.color.holo_green_light));
        TextView unitTextView = view.findViewById(R.id.mobileSignalNetStrengthDbmUnitTextView);
        int normalColor = unitTextView.getCurrentTextColor();
        mobileSignalNetStrengthDbmIntGaugeView.setLabelTextColor(normalColor);
        mobileSignalNetStrengthDbmIntGaugeView.setTicksColor(normalColor);
        // Keeps the text color's RGB and sets alpha to 0x66, about 40% opacity; 0xFF212121 becomes
        // 0x66212121.
        mobileSignalNetStrengthDbmIntGaugeView.setNeedleAnchorColor((normalColor & 0xFFFFFF) | 0x66000000);

        mobileSignalNetStrengthDbmIntGaugeView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        mobileSignalNetStrengthDbmIntGaugeView.setNeedleColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        mobileSignalNetStrengthDbmIntGaugeView.setBackgroundInnerColor(ContextCompat.getColor(getContext(), R.color.cardview_light_background));

        mobileSignalNetStrengthDbmIntGaugeView.setDrawMask(false);
        // Parks the needle at 0, the -110 label, until the first signal arrives.
        mobileSignalNetStrengthDbmIntGaugeView.setValue(0);
    }

    @Override
    Class<MobileSignal> getModelClass() {
        return MobileSignal.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // super.onResume() passes the signal on as a BaseObject, which reaches only the base-class
        // overload. This typed call is what moves the gauge. The cast relies on the collector
        // returning a MobileSignal for this class.
        MobileSignal signal = (MobileSignal) DeviceInfoCollector.getInstance(getActivity().getApplication()).getSignal(getModelClass());
        onEventMainThread(signal);
    }

    /**
     * Chosen by overload resolution only when the argument's static type is MobileSignal, as in
     * onResume. A null signal or a missing view does nothing.
     */
    public void onEventMainThread(MobileSignal signal) {
        if (signal != null) {
            View view = getView();
            if (view != null) {
                int mobileSignalNetStrengthDbmInt = signal.mobileSignalNetStrengthDbmInt;
                int mobileSignalNetStrengthAsuInt = signal.mobileSignalNetStrengthAsuInt;

                View mobileSignalNetStrengthDbmIntTextView = view.findViewById(R.id.mobileSignalNetStrengthDbmIntTextView);
                View mobileSignalNetStrengthAsuIntTextView = view.findViewById(R.id.mobileSignalNetStrengthAsuIntTextView);
                GaugeView mobileSignalNetStrengthDbmIntGaugeView = view.findViewById(R.id.mobileSignalNetStrengthDbmIntGaugeView);

                // -1 is treated as no dBm reading: its text is hidden, and the branch below parks
                // the needle at 0.
                if (mobileSignalNetStrengthDbmInt == -1) {
                    mobileSignalNetStrengthDbmIntTextView.setVisibility(View.INVISIBLE);
                } else {
                    mobileSignalNetStrengthDbmIntTextView.setVisibility(View.VISIBLE);
                }
                // An ASU of 99 hides only the ASU text, independently of the dBm value.
                if (mobileSignalNetStrengthAsuInt == 99) {
                    mobileSignalNetStrengthAsuIntTextView.setVisibility(View.INVISIBLE);
                } else {
                    mobileSignalNetStrengthAsuIntTextView.setVisibility(View.VISIBLE);
                }
                if (mobileSignalNetStrengthDbmInt == -1) {
                    mobileSignalNetStrengthDbmIntGaugeView.setTargetValue(0, 0, 500);
                } else {
                    // Clamps to the dial's range and shifts it to start at 0: -80 gives 30, -45
                    // becomes -50 then 60, -120 becomes -110 then 0. -1 is handled above because
                    // clamping would send it to full scale.
                    if (mobileSignalNetStrengthDbmInt > -50) {
                        mobileSignalNetStrengthDbmInt = -50;
                    } else if (mobileSignalNetStrengthDbmInt < -110) {
                        mobileSignalNetStrengthDbmInt = -110;
                    }
                    mobileSignalNetStrengthDbmInt += 110;
                    mobileSignalNetStrengthDbmIntGaugeView.setTargetValue(mobileSignalNetStrengthDbmInt, 0, 500);
                }
            }
        }
    }

}
