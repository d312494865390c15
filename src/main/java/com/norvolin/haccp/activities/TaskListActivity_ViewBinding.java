/*
 * Connects TaskListActivity's rvTasks field to the view with id rvTasks, taken from the window's
 * decor view or a given root. unbind clears that field and the stored activity reference. A second
 * unbind throws IllegalStateException.
 */
package com.norvolin.haccp.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class TaskListActivity_ViewBinding implements Unbinder {
  private TaskListActivity target;

  @UiThread
  public TaskListActivity_ViewBinding(TaskListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TaskListActivity_ViewBinding(TaskListActivity target, View source) {
    this.target = target;

    // Fails with an exception naming the field when the layout lacks rvTasks or it is not a
    // RecyclerView.
    target.rvTasks = Utils.findRequiredViewAsType(source, R.id.rvTasks, "field 'rvTasks'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TaskListActivity target = this.target;
    // Guards against double unbinding, since the activity reference is nulled right after.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvTasks = null;
  }
}
