/*
 * Connects TargetListActivity's rvTargets field to the view with id rvTargets, taken from the
 * window's decor view or a given root. unbind clears that field and the stored activity reference.
 * A second unbind throws IllegalStateException.
 */
package com.norvolin.haccp.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class TargetListActivity_ViewBinding implements Unbinder {
  private TargetListActivity target;

  @UiThread
  public TargetListActivity_ViewBinding(TargetListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TargetListActivity_ViewBinding(TargetListActivity target, View source) {
    this.target = target;

    // Fails with an exception naming the field when the layout lacks rvTargets or it is not a
    // RecyclerView.
    target.rvTargets = Utils.findRequiredViewAsType(source, R.id.rvTargets, "field 'rvTargets'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TargetListActivity target = this.target;
    // Guards against double unbinding, since the activity reference is nulled right after.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvTargets = null;
  }
}
