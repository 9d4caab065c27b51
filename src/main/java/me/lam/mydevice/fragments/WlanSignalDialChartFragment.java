/*
 * Shows the Wi-Fi signal both as bound text fields and on a dial gauge. onViewCreated gives the
 * gauge a 0..80 scale with labels shifted by -100, so it reads -100..-20 dBm. It also adds color
 * bands and theme colors and trims the channel unit label. The typed onEventMainThread hides the
 * dBm or channel text when it holds a value treated as missing, then moves the needle to the
 * clamped, shifted dBm. onResume sends the collector's current WlanSignal through it.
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
import me.lam.mydevice.models.WlanSignal;
import me.lam.mydevice.views.GaugeView;

public class WlanSignalDialChartFragment extends FieldBindingFragment<WlanSignal> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wlan_signal_dial_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        GaugeView wlanSignalWifiStrengthDbmIntGaugeView = view.findViewById(R.id.wlanSignalWifiStrengthDbmIntGaugeView);
        wlanSignalWifiStrengthDbmIntGaugeView.setLabelConverter(new GaugeView.LabelConverter() {
            @Override
            public String getLabelFor(double value, double maxValue) {
                // [-100, -20] -> [0,80]
                return String.valueOf((int)Math.round(value) - 100);
            }
        });
        wlanSignalWifiStrengthDbmIntGaugeView.setMaxValue(80.0D);
        // With a step of 10 the major ticks at 0 ... 80 read -100 ... -20.
        wlanSignalWifiStrengthDbmIntGaugeView.setMajorTickStep(10.0D);
        wlanSignalWifiStrengthDbmIntGaugeView.setMinorTicks(9);
        // Bands in gauge units: red -5..20 is -105..-80 dBm, blue 20..60 is -80..-40, green 60..85
        // is -40..-15.
        wlanSignalWifiStrengthDbmIntGaugeView.addColorRange(-5.0D, 20.0D, ContextCompat.getColor(getContext(), R.color.holo_red_light));
        wlanSignalWifiStrengthDbmIntGaugeView.addColorRange(20.0D, 60.0D, ContextCompat.getColor(getContext(), R.color.holo_blue_light));
        // Reads the max set above, so the top bound is 85 only while this call stays after
        // setMaxValue.
        wlanSignalWifiStrengthDbmIntGaugeView.addColorRange(60.0D, 5.0D + wlanSignalWifiStrengthDbmIntGaugeView.getMaxValue(), ContextCompat.getColor(getContext(), R.color.holo_green_light));
        TextView unitTextView = view.findViewById(R.id.wlanSignalWifiStrengthDbmUnitTextView);
        int normalColor = unitTextView.getCurrentTextColor();
        wlanSignalWifiStrengthDbmIntGaugeView.setLabelTextColor(normalColor);
        wlanSignalWifiStrengthDbmIntGaugeView.setTicksColor(normalColor);
        // Keeps the RGB of the text color and replaces its alpha with 0x66, about 40% opacity.
        wlanSignalWifiStrengthDbmIntGaugeView.setNeedleAnchorColor((normalColor & 0xFFFFFF) | 0x66000000);

        wlanSignalWifiStrengthDbmIntGaugeView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        wlanSignalWifiStrengthDbmIntGaugeView.setNeedleColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        wlanSignalWifiStrengthDbmIntGaugeView.setBackgroundInnerColor(ContextCompat.getColor(getContext(), R.color.cardview_light_background));

        wlanSignalWifiStrengthDbmIntGaugeView.setDrawMask(false);
        wlanSignalWifiStrengthDbmIntGaugeView.setValue(0);
        // drop the last character of the channel unit label
        TextView channelUnitTextView = view.findViewById(R.id.wlanSignalChannelUnitTextView);
        // Needs a non-empty label; "abc" becomes "ab". It runs on each freshly inflated view, so
        // the text is trimmed once per inflation.
        channelUnitTextView.setText(channelUnitTextView.getText().toString().substring(0, channelUnitTextView.getText().toString().length() - 1));
    }

    @Override
    Class<WlanSignal> getModelClass() {
        return WlanSignal.class;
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
        // returning a WlanSignal for this class.
        WlanSignal signal = (WlanSignal) DeviceInfoCollector.getInstance(getActivity().getApplication()).getSignal(getModelClass());
        onEventMainThread(signal);
    }

    /**
     * Chosen by overload resolution only when the argument's static type is WlanSignal, as in
     * onResume. A null signal or a missing view leaves the screen as is.
     */
    public void onEventMainThread(WlanSignal signal) {
        if (signal != null) {
            View view = getView();
            if (view != null) {
                int wlanSignalWifiStrengthDbmInt = signal.wlanSignalWifiStrengthDbmInt;
                int wlanSignalChannelInt = signal.wlanSignalChannelInt;

                View wlanSignalWifiStrengthDbmIntTextView = view.findViewById(R.id.wlanSignalWifiStrengthDbmIntTextView);
                View wlanSignalChannelIntTextView = view.findViewById(R.id.wlanSignalChannelIntTextView);
                GaugeView wlanSignalWifiStrengthDbmIntGaugeView = view.findViewById(R.id.wlanSignalWifiStrengthDbmIntGaugeView);

                // -127, the same fallback MainService's readRssi uses without connection info,
                // counts as no reading: the text is hidden and the needle parked at 0.
                if (wlanSignalWifiStrengthDbmInt == -127) {
                    wlanSignalWifiStrengthDbmIntTextView.setVisibility(View.INVISIBLE);
                } else {
                    wlanSignalWifiStrengthDbmIntTextView.setVisibility(View.VISIBLE);
                }
                // A channel of -1 hides only the channel text.
                if (wlanSignalChannelInt == -1) {
                    wlanSignalChannelIntTextView.setVisibility(View.INVISIBLE);
                } else {
                    wlanSignalChannelIntTextView.setVisibility(View.VISIBLE);
                }
                if (wlanSignalWifiStrengthDbmInt == -127) {
                    wlanSignalWifiStrengthDbmIntGaugeView.setTargetValue(0, 0, 500);
                } else {
                    // Clamps into -100..-20 and shifts to start at 0: -65 gives 35, -10 becomes
                    // -20 then 80, -110 becomes -100 then 0.
                    if (wlanSignalWifiStrengthDbmInt > -20) {
                        wlanSignalWifiStrengthDbmInt = -20;
                    } else if (wlanSignalWifiStrengthDbmInt < -100) {
                        wlanSignalWifiStrengthDbmInt = -100;
                    }
                    wlanSignalWifiStrengthDbmInt += 100;
                    wlanSignalWifiStrengthDbmIntGaugeView.setTargetValue(wlanSignalWifiStrengthDbmInt, 0, 500);
                }
            }
        }
    }
}
