/*
 * ButterKnife binding that looks up rvTargetGroups in the activity's decor view and assigns it to
 * the activity's field; unbind clears that field again.
 */
package com.norvolin.haccp.activities;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class TargetGroupListActivity_ViewBinding implements Unbinder {
  private TargetGroupListActivity target;

  public TargetGroupListActivity_ViewBinding(TargetGroupListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TargetGroupListActivity_ViewBinding(TargetGroupListActivity target, View source) {
    this.target = target;

    target.rvTargetGroups = Utils.findRequiredViewAsType(source, R.id.rvTargetGroups, "field 'rvTargetGroups'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    TargetGroupListActivity target = this.target;
    // The target is set to null on the first call, so a second unbind throws instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvTargetGroups = null;
  }
}
