/*
 * Wraps Toast.makeText with a fixed duration per kind of message, always using the context given
 * at construction.
 */
package com.norvolin.android.core.views;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows success, error and warning toasts.
 */
public class ToastMaker {
    private final Context context;

    public ToastMaker(Context context) {
        this.context = context;
    }

    /**
     * Success toasts are short; error and warning toasts are both long and look alike.
     */
    public void showSuccessToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public void showErrorToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void showWarningToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
