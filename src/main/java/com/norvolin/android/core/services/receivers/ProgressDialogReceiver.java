/*
 * Turns the result codes a service sends through this ResultReceiver into dialog changes, run on
 * the thread of the given Handler. The dialog is created on code 0 and dismissed on code 2, so
 * codes 1, 5 and 2 require an earlier 0; each step reads its text from resultData under the key
 * named after that step. Listener calls follow each dialog change, and with no listener set only
 * the dialog and the finish toast remain.
 */
package com.norvolin.android.core.services.receivers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.Toast;

/**
 * Shows the progress a service reports (0 START, 1 UPDATE, 5 FAILURE, 2 FINISH) in a
 * ProgressDialog and passes each step on to an optional Listener.
 */
public class ProgressDialogReceiver extends ResultReceiver {

    public interface Listener {
        void onStart();

        void onUpdate();

        void onSuccess();

        void onFailure();

        void onError();

        void onFinish();
    }

    private final Context context;
    /**
     * Null until the first code 0; each code 0 creates a new dialog in this field.
     */
    private ProgressDialog progressDialog;
    private Listener listener;

    public ProgressDialogReceiver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Codes other than 0, 1, 2 and 5 are ignored; Listener.onError is reached only through a
        // non-empty finish message.
        switch (resultCode) {
            case 0:
                progressDialog = new ProgressDialog(context);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(resultData.getString("START"));
                progressDialog.show();
                if (listener != null) {
                    listener.onStart();
                }
                break;
            case 1:
                // Requires an earlier code 0, which set progressDialog.
                progressDialog.setMessage(resultData.getString("UPDATE"));
                if (listener != null) {
                    listener.onUpdate();
                }
                break;
            case 5:
                // Only the message changes; the dialog stays up until code 2 arrives.
                progressDialog.setMessage(resultData.getString("FAILURE"));
                if (listener != null) {
                    listener.onFailure();
                }
                break;
            case 2:
                progressDialog.dismiss();
                String message = resultData.getString("FINISH");
                // An empty finish message means every fetch succeeded
                if (message == null || message.isEmpty()) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    if (listener != null) {
                        listener.onError();
                    }
                }
                // onFinish follows onSuccess or onError in both branches.
                if (listener != null) {
                    listener.onFinish();
                }
                break;
        }
    }
}
