/*
 * Collects title, message, button texts and flags, and turns them into an AlertDialog in
 * createDialog, which build, show and the hide methods call. build stores the listener; show
 * creates a dialog itself if build was never called, and clicks then reach no listener. The hide
 * methods rebuild an existing dialog so the flag takes effect, but the button text setters do not,
 * so new text applies only to a dialog created after them.
 */
package com.norvolin.android.core.views.widgets;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Alert dialog with a title, a message and a positive and a negative button reported to a
 * {@link DialogListener}.
 */
public class NorvolinDialog {

    public interface DialogListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    private final Context context;
    private final String title;
    private final String message;
    private String buttonPositiveText;
    private String buttonNegativeText;
    private DialogListener listener;
    private boolean negativeButtonHidden = false;
    private boolean messageHidden = false;
    /**
     * Null until build, show or a hide after either; replaced, not updated, whenever a hide
     * changes the settings.
     */
    private AlertDialog dialog;

    public NorvolinDialog(Context context, String title, String message) {
        this.context = context;
        this.title = title;
        this.message = message;
        this.buttonPositiveText = context.getString(android.R.string.ok);
        this.buttonNegativeText = context.getString(android.R.string.cancel);
    }

    /**
     * Reads the fields as they are at call time; the positive button is always added, the negative
     * one only while not hidden. A click reaches the listener if one is set, and AlertDialog
     * closes itself after the click.
     */
    private AlertDialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if (!messageHidden) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(buttonPositiveText, (DialogInterface dialogInterface, int which) -> {
            if (listener != null) {
                listener.onPositiveButtonClicked();
            }
        });
        if (!negativeButtonHidden) {
            builder.setNegativeButton(buttonNegativeText, (DialogInterface dialogInterface, int which) -> {
                if (listener != null) {
                    listener.onNegativeButtonClicked();
                }
            });
        }
        return builder.create();
    }

    public void setButtonPositiveText(String text) {
        buttonPositiveText = text;
    }

    public void setButtonNegativeText(String text) {
        buttonNegativeText = text;
    }

    public void build(DialogListener listener) {
        this.listener = listener;
        dialog = createDialog();
    }

    /**
     * Calling this before build has the same result as after it, since createDialog reads the
     * flag: either way only the positive button is shown.
     */
    public void hideNegativeButton() {
        negativeButtonHidden = true;
        if (dialog != null) {
            dialog = createDialog();
        }
    }

    public void hideMessage() {
        messageHidden = true;
        if (dialog != null) {
            dialog = createDialog();
        }
    }

    public void show() {
        if (dialog == null) {
            dialog = createDialog();
        }
        dialog.show();
    }
}
