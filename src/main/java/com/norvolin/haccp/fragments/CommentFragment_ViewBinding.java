/*
 * Looks up the comment box and the corrective-operation label in the inflated view and stores them
 * on CommentFragment. findRequiredViewAsType fails if either id is missing or has another type.
 * unbind nulls both fields and throws IllegalStateException on a second call.
 */
package com.norvolin.haccp.fragments;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class CommentFragment_ViewBinding implements Unbinder {
  private CommentFragment target;

  @UiThread
  public CommentFragment_ViewBinding(CommentFragment target, View source) {
    this.target = target;

    target.commentBox = Utils.findRequiredViewAsType(source, R.id.comment_editbox, "field 'commentBox'", EditText.class);
    target.corrOpTitleLbl = Utils.findRequiredViewAsType(source, R.id.comment_corrop_title_label, "field 'corrOpTitleLbl'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CommentFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.commentBox = null;
    target.corrOpTitleLbl = null;
  }
}
