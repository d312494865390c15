/*
 * Turns probe connection events into icon colours: orange while connecting, dark blue once
 * connected, and black otherwise. A warning toast is added when a connection drops or fails.
 */
package com.norvolin.android.core.activities;

import com.joanzapata.iconify.IconDrawable;
import com.norvolin.android.core.R;

/**
 * Activity showing the state of the Bluetooth probe connection through the colour of
 * {@link #bluetoothIcon}.
 */
public abstract class AbstractBTConnectionActivity extends AbstractActivity {
    protected IconDrawable bluetoothIcon;

    private void updateBluetoothIcon(final int colorRes, final String toastMessage) {
        // Connection events may arrive from a Bluetooth thread.
        runOnUiThread(() -> {
            // Subclasses create the icon, and until one does, only the menu refresh and the toast
            // take place.
            if (bluetoothIcon != null) {
                bluetoothIcon.colorRes(colorRes);
            }
            // Rebuilds the options menu so it shows the recoloured icon.
            invalidateOptionsMenu();
            if (toastMessage != null) {
                toastMaker.showWarningToast(toastMessage);
            }
        });
    }

    public void onDeviceConnecting() {
        updateBluetoothIcon(R.color.orange, null);
    }

    public void onDeviceConnected() {
        updateBluetoothIcon(R.color.blue_dark, null);
    }

    public void onDeviceDisconnecting() {
        updateBluetoothIcon(R.color.black, null);
    }

    public void onDeviceDisconnected() {
        updateBluetoothIcon(R.color.black, getString(R.string.core_ui_device_disconnected));
    }

    public void onDeviceConnectionFailed() {
        updateBluetoothIcon(R.color.black, getString(R.string.core_ui_device_connection_failed));
    }
}
