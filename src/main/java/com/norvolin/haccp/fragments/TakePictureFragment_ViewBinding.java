/*
 * Connects a TakePictureFragment to its layout. It fills imageView and okButton and routes clicks
 * on the add, take and skip buttons to the matching fragment methods through debouncing listeners.
 * The three buttons are kept in fields so unbind can remove their listeners. Unbind also nulls the
 * fragment's view fields and throws if called twice.
 */
package com.norvolin.haccp.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.norvolin.haccp.R;

public class TakePictureFragment_ViewBinding implements Unbinder {
  private TakePictureFragment target;

  private View addPictureButton;

  private View takePictureButton;

  private View skipPictureButton;

  public TakePictureFragment_ViewBinding(final TakePictureFragment target, View source) {
    this.target = target;

    View view;
    target.imageView = Utils.findRequiredViewAsType(source, R.id.imageView, "field 'imageView'", ImageView.class);
    // add_picture_btn is both the okButton field and a click target, so it is looked up once and
    // then cast to Button, which throws if the view has another type.
    view = Utils.findRequiredView(source, R.id.add_picture_btn, "field 'okButton' and method 'onAddPictureClicked'");
    target.okButton = Utils.castView(view, R.id.add_picture_btn, "field 'okButton'", Button.class);
    addPictureButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onAddPictureClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.take_picture_btn, "method 'onTakePictureClicked'");
    takePictureButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTakePictureClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.skip_picture_btn, "method 'onSkipPictureClicked'");
    skipPictureButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSkipPictureClicked();
      }
    });
  }

  @Override
  public void unbind() {
    TakePictureFragment target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imageView = null;
    target.okButton = null;

    // Removing the click listeners releases the anonymous classes that hold the fragment.
    addPictureButton.setOnClickListener(null);
    addPictureButton = null;
    takePictureButton.setOnClickListener(null);
    takePictureButton = null;
    skipPictureButton.setOnClickListener(null);
    skipPictureButton = null;
  }
}
