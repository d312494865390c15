/*
 * Keeps one ProgressDialog per Loader, created on the first show and reused afterwards to change
 * its message.
 */
package com.norvolin.android.core.views.widgets;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A progress dialog with a message, shown while something runs in the background.
 */
public class Loader {
    private final Context context;
    private ProgressDialog progressDialog;

    public Loader(Context context) {
        this.context = context;
    }

    public void show(String message) {
        // Later calls only replace the message, so show can be called again to update the text
        // without stacking dialogs.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismiss() {
        // Before any show, or after a dismiss, this does nothing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
