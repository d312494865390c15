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

  /**
   * Kept so that unbind can detach the pass button's listener.
   */
  private View view2131296535;

  private View view2131296420;

  @UiThread
  public AcknowledgementFragment_ViewBinding(final AcknowledgementFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the layout lacks that view.
    target.targetTitleLabel = Utils.findRequiredViewAsType(source, R.id.acknowledgement_target_title_label, "field 'targetTitleLabel'", TextView.class);
    view = Utils.findRequiredView(source, R.id.pass_button, "method 'pass'");
    view2131296535 = view;
    // Debouncing drops a second click that arrives before the first is handled, so one tap sends
    // one result.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pass();
      }
    });
    view = Utils.findRequiredView(source, R.id.fail_button, "method 'fail'");
    view2131296420 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.fail();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AcknowledgementFragment target = this.target;
    // A second unbind is rejected rather than ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.targetTitleLabel = null;

    // Detaching the listeners stops the buttons from calling back into a fragment that is gone.
    view2131296535.setOnClickListener(null);
    view2131296535 = null;
    view2131296420.setOnClickListener(null);
    view2131296420 = null;
  }
}
