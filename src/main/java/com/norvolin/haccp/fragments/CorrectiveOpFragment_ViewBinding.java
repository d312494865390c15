/*
 * Binds CorrectiveOpFragment's list view from the inflated layout and forwards each item click,
 * with its parent, row view, position and id, to onListItemClicked. The view is also kept in its
 * own field, so unbind can remove the item listener after clearing the fragment's reference; a
 * second unbind throws IllegalStateException.
 */
package com.norvolin.haccp.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class CorrectiveOpFragment_ViewBinding implements Unbinder {
  private CorrectiveOpFragment target;

  private View listView;

  @UiThread
  public CorrectiveOpFragment_ViewBinding(final CorrectiveOpFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.correctiveop_listview, "field 'corrOpListView' and method 'onListItemClicked'");
    // castView checks that the found view is a ListView and fails with the quoted field name if it
    // is not.
    target.corrOpListView = Utils.castView(view, R.id.correctiveop_listview, "field 'corrOpListView'", ListView.class);
    listView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onListItemClicked(parent, itemView, position, id);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CorrectiveOpFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.corrOpListView = null;

    ((AdapterView<?>) listView).setOnItemClickListener(null);
    listView = null;
  }
}
