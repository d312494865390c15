/*
 * Wires AcknowledgementFragment to its inflated layout. The constructor finds the title label and
 * the two buttons in the given view, stores the label on the fragment and routes button clicks to
 * pass() and fail(). unbind undoes all of it, and a binding object can be unbound only once.
 */
package com.norvolin.haccp.fragments;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class AcknowledgementFragment_ViewBinding implements Unbinder {
  private AcknowledgementFragment target;

  private View passButton;

  private View failButton;

  @UiThread
  public AcknowledgementFragment_ViewBinding(final AcknowledgementFragment target, View source) {
    this.target = target;

    View view;
    target.targetTitleLabel = Utils.findRequiredViewAsType(source, R.id.acknowledgement_target_title_label, "field 'targetTitleLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pass_button, "method 'pass'");
    passButton = view;
    // DebouncingOnClickListener drops clicks that follow too closely on an earlier one, so a quick
    // double tap reports only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.pass();
      }
    });
    view = Utils.findRequiredView(source, R.id.fail_button, "method 'fail'");
    failButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fail();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AcknowledgementFragment target = this.target;
    // A second unbind throws here, because target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.targetTitleLabel = null;

    passButton.setOnClickListener(null);
    passButton = null;
    failButton.setOnClickListener(null);
    failButton = null;
  }
}
