/*
 * Records a temperature for the current target, either typed in or taken from a probe. The target
 * group's low and high limits are read once when the view is created and appended to the range
 * label. They color the typed text and the live probe reading green inside the range and red
 * outside it. Probe events arrive through the FragmentNotifier callbacks: updateTemperature keeps
 * the latest reading, a probe button press sends its value at once, losing the probe clears the
 * reading, and low battery gives one warning per created view. Typed values and stored probe
 * readings are rounded to one decimal before being sent.
 */
package com.norvolin.haccp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTextChanged;

import com.norvolin.haccp.R;
import com.norvolin.haccp.application.handlers.InHouseAppHandler;

import java.text.DecimalFormat;

import timber.log.Timber;

public class MeasurementFragment extends BaseFragment {

    /**
     * Default-locale format with at most one decimal and no trailing zero: 3.14 gives "3.1" and
     * 3.0 gives "3". Formatting and then parsing with it rounds a double to one decimal.
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    private FragmentResult.Listener listener;

    private InHouseAppHandler inHouseAppHandler;

    /**
     * Latest probe reading rounded to one decimal, or null when none is held; onProbeInputAccepted
     * sends it only when it is non-null.
     */
    private Double probeTemperature;

    /**
     * Reset in onCreateView, so the low-battery toast appears at most once per created view.
     */
    private boolean batteryLevelWarned;

    /**
     * Whole-degree limits copied from the target group; both ends count as inside the range.
     */
    private int highLimit;

    private int lowLimit;

    @BindView(R.id.measurement_manual_result_editbox)
    EditText rawKeyboardTemperature;

    @BindView(R.id.measurement_temp_result_label)
    TextView rawProbeTemperature;

    @BindView(R.id.measurement_target_title_label)
    TextView targetTitleLabel;

    @BindView(R.id.measurement_range_of_temperature)
    TextView rangeOfTemperature;

    private void clearTemperature() {
        rawProbeTemperature.setText(getString(R.string.probe_temperature_unavailable));
        rawProbeTemperature.setTextColor(ContextCompat
                .getColor(requireActivity(), R.color.basic_text_color));
        // Nulling the reading makes the probe button show the unavailable toast instead of sending
        // an old value.
        probeTemperature = null;
    }

    private void initTargetThresholdValues() {

        this.highLimit = inHouseAppHandler.getCurrentTargetGroup().getHighLimit();
        this.lowLimit = inHouseAppHandler.getCurrentTargetGroup().getLowLimit();

        String highLimitStr = Integer.toString(this.highLimit);
        String lowLimitStr = Integer.toString(this.lowLimit);

        // Appends to the label's existing text. Example with limits 0 and 4: the label text, then
        // " 0 - 4", then the measurement_celcius_unicode string.
        String rangeText = rangeOfTemperature.getText() + " " + lowLimitStr + " - " + highLimitStr
                + getString(R.string.measurement_celcius_unicode);
        rangeOfTemperature.setText(rangeText);

    }

    private void initUiComponents() {

        targetTitleLabel.setText(inHouseAppHandler.getCurrentTarget().getName());

        initTargetThresholdValues();

        showKeyboardDelayed(rawKeyboardTemperature);
    }

    @Override
    public void notifyBatteryLevel(int batteryLevel) {
        // Example: levels 25, 15 and 10 produce a single toast, at 15; the flag stays set until
        // onCreateView runs again.
        if (batteryLevel < 20 && !this.batteryLevelWarned) {
            toastMaker.showErrorToast(getString(R.string.device_battery_low_warning));
            this.batteryLevelWarned = true;
        }
    }

    @Override
    public void notifyProbeButtonPressed(double temperature) {
        // Sends the temperature as given, without the one-decimal rounding and whether or not a
        // reading was ever displayed.
        listener.onFragmentFinished(
                FragmentResult.buildByMeasuredValue(temperature) // PASS BACK THE FRAGMENT INPUT VALUE
        );
    }

    @Override
    public void notifyUnavailableProbe() {
        clearTemperature();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Throws ClassCastException if the host activity does not implement
        // FragmentResult.Listener.
        this.listener = (FragmentResult.Listener) getActivity();

        this.inHouseAppHandler = InHouseAppHandler.getInstance();

        this.batteryLevelWarned = false;

        View rootView = inflater.inflate(R.layout.fragment_measurement, container, false);
        ButterKnife.bind(this, rootView);

        // Runs after binding and after the handler is fetched, since it writes to the bound labels
        // and reads the target group.
        this.initUiComponents();

        return rootView;
    }

    @OnClick(R.id.measurement_manual_result)
    void onKeyboardInputAccepted() {
        // Empty text shows the void-data toast; non-empty text must parse as a double.
        if ((null != rawKeyboardTemperature)
                && (rawKeyboardTemperature.getText().toString().length() > 0)) {
            String temperatureText = rawKeyboardTemperature.getText().toString();
            try {
                // parseDouble rejects text such as "4,5"; the catch turns any failure, including
                // one from the format round trip, into an error toast that names the text.
                Double measuredValue = Double.parseDouble(temperatureText);
                // Example: "3.26" parses to 3.26, formats to "3.3" and parses back to 3.3.
                measuredValue = decimalFormat.parse(decimalFormat.format(measuredValue)).doubleValue();
                listener.onFragmentFinished(
                        FragmentResult.buildByMeasuredValue(measuredValue) // PASS BACK THE FRAGMENT INPUT VALUE
                );
            } catch (Exception e) {
                toastMaker.showErrorToast(getString(R.string.invalid_temperature_tokens) + temperatureText);
            }
        } else {
            toastMaker.showErrorToast(getString(R.string.void_temperature_data));
        }
    }

    @OnTextChanged(R.id.measurement_manual_result_editbox)
    void onManualMeasurementChanged(CharSequence changed, int start, int before, int count) {
        String temperatureText = changed.toString();
        if (changed.length() > 0) {
            try {
                double temperature = Double.parseDouble(temperatureText);
                // Example with limits 0 and 4: 4 is green, while 4.1 and -0.5 are red.
                if ((temperature < lowLimit) || (temperature > highLimit)) {
                    rawKeyboardTemperature.setTextColor(
                            ContextCompat.getColor(requireActivity(), R.color.red_dark));
                } else {
                    rawKeyboardTemperature.setTextColor(
                            ContextCompat.getColor(requireActivity(), R.color.green_dark));
                }
            } catch (NumberFormatException nfe) {
                // Partial input such as "-" fails to parse and is only logged, so the previous
                // color stays.
                Timber.e(nfe.getMessage());
            }
        }
    }

    @OnClick(R.id.measurement_probe_result)
    void onProbeInputAccepted() {
        if (probeTemperature != null) {
            listener.onFragmentFinished(
                    FragmentResult.buildByMeasuredValue(probeTemperature) // PASS BACK THE FRAGMENT INPUT VALUE
            );
        } else {
            toastMaker.showErrorToast(getString(R.string.probe_temperature_unavailable));
        }

    }

    @Override
    public void updateTemperature(double temperature) {
        // The range check uses the unrounded value: with a high limit of 4, a reading of 4.04
        // displays as "4" but is colored red.
        String temperatureToShow = decimalFormat.format(temperature);

        if ((temperature < lowLimit) || (temperature > highLimit)) {
            rawProbeTemperature.setText(temperatureToShow);
            rawProbeTemperature.setTextColor(ContextCompat.getColor(requireActivity(), R.color.red_dark));
        } else {
            rawProbeTemperature.setText(temperatureToShow);
            rawProbeTemperature.setTextColor(ContextCompat.getColor(requireActivity(), R.color.green_dark));
        }

        try {
            // Keeps the rounded value for onProbeInputAccepted; a parse failure resets both the
            // label and the stored reading.
            this.probeTemperature = decimalFormat.parse(decimalFormat.format(temperature)).doubleValue();
        } catch (Exception e) {
            clearTemperature();
        }
    }
}
