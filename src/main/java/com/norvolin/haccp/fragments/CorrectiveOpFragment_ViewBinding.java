package com.norvolin.haccp.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

/**
 * Binds the list view and its item click; unbind reverses both, once.
 */
public class CorrectiveOpFragment_ViewBinding implements Unbinder {
  private CorrectiveOpFragment target;

  private View view2131296381;

  @UiThread
  public CorrectiveOpFragment_ViewBinding(final CorrectiveOpFragment target, View source) {
    this.target = target;

    View view;
    // One view serves as both the bound field and the source of item clicks.
    view = Utils.findRequiredView(source, R.id.correctiveop_listview, "field 'corrOpListView' and method 'onListItemClicked'");
    // castView throws if the view is not a ListView.
    target.corrOpListView = Utils.castView(view, R.id.correctiveop_listview, "field 'corrOpListView'", ListView.class);
    view2131296381 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onListItemClicked(p0, p1, p2, p3);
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

    ((AdapterView<?>) view2131296381).setOnItemClickListener(null);
    view2131296381 = null;
  }
}
