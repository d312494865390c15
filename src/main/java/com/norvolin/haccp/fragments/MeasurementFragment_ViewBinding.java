/*
 * Wires a MeasurementFragment to its inflated layout. The constructor fills four view fields on
 * the fragment and forwards every text change in the manual result box to
 * onManualMeasurementChanged. It also sends clicks on the probe and keyboard buttons to
 * onProbeInputAccepted and onKeyboardInputAccepted. The views that carry listeners are kept in
 * fields so unbind can detach them, and unbind may succeed only once per instance.
 */
package com.norvolin.haccp.fragments;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class MeasurementFragment_ViewBinding implements Unbinder {
  private MeasurementFragment target;

  private View manualResultEditbox;

  private TextWatcher manualResultEditboxTextWatcher;

  private View probeButton;

  private View keyboardButton;

  public MeasurementFragment_ViewBinding(final MeasurementFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from source or the view is not a
    // TextView; the quoted text names the member in that error.
    target.rangeOfTemperature = Utils.findRequiredViewAsType(source, R.id.measurement_range_of_temperature, "field 'rangeOfTemperature'", TextView.class);
    target.rawProbeTemperature = Utils.findRequiredViewAsType(source, R.id.measurement_temp_result_label, "field 'rawProbeTemperature'", TextView.class);
    view = Utils.findRequiredView(source, R.id.measurement_manual_result_editbox, "field 'rawKeyboardTemperature' and method 'onManualMeasurementChanged'");
    target.rawKeyboardTemperature = Utils.castView(view, R.id.measurement_manual_result_editbox, "field 'rawKeyboardTemperature'", EditText.class);
    manualResultEditbox = view;
    // Only onTextChanged forwards anything; the other two callbacks are empty. The watcher is kept
    // in a field because removeTextChangedListener needs the same instance.
    manualResultEditboxTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onManualMeasurementChanged(s, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    };
    ((TextView) view).addTextChangedListener(manualResultEditboxTextWatcher);
    target.targetTitleLabel = Utils.findRequiredViewAsType(source, R.id.measurement_target_title_label, "field 'targetTitleLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.measurement_probe_btn, "method 'onProbeInputAccepted'");
    probeButton = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks that arrive before its posted reset
    // runs, so a rapid double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onProbeInputAccepted();
      }
    });
    view = Utils.findRequiredView(source, R.id.measurement_keyboard_btn, "method 'onKeyboardInputAccepted'");
    keyboardButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onKeyboardInputAccepted();
      }
    });
  }

  @Override
  public void unbind() {
    MeasurementFragment target = this.target;
    // target doubles as the bound flag, so a second unbind fails here instead of hitting the
    // nulled view fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rangeOfTemperature = null;
    target.rawProbeTemperature = null;
    target.rawKeyboardTemperature = null;
    target.targetTitleLabel = null;

    ((TextView) manualResultEditbox).removeTextChangedListener(manualResultEditboxTextWatcher);
    manualResultEditboxTextWatcher = null;
    manualResultEditbox = null;
    probeButton.setOnClickListener(null);
    probeButton = null;
    keyboardButton.setOnClickListener(null);
    keyboardButton = null;
  }
}
