/*
 * Binds InputFragment's title label and input field from the inflated view and wires the OK button
 * to onInputOkButtonClicked through a debouncing click listener. The button view is held only so
 * that unbind can clear its listener. unbind also nulls the fragment's view fields and throws
 * IllegalStateException if called twice.
 */
package com.norvolin.haccp.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.norvolin.haccp.R;

public class InputFragment_ViewBinding implements Unbinder {
  private InputFragment target;

  private View okButton;

  @UiThread
  public InputFragment_ViewBinding(final InputFragment target, View source) {
    this.target = target;

    View view;
    target.textView = Utils.findRequiredViewAsType(source, R.id.comment_title_label, "field 'textView'", TextView.class);
    // onCreateView sets the hint, input type and listeners on this field right after bind, so it
    // must be filled here first.
    target.inputValue = Utils.findRequiredViewAsType(source, R.id.input_value, "field 'inputValue'", TextInputEditText.class);
    view = Utils.findRequiredView(source, R.id.input_ok, "method 'onInputOkButtonClicked'");
    okButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onInputOkButtonClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InputFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView = null;
    target.inputValue = null;

    // Removes the listener so the button no longer calls into the fragment after unbinding.
    okButton.setOnClickListener(null);
    okButton = null;
  }
}
