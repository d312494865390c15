package com.norvolin.android.core.barcodescanner;

import android.view.KeyEvent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads codes from hardware scanners that type them as key events (keyboard wedge), ended by
 * ENTER. Observes the activity's lifecycle to drop its listener on pause.
 */
public class BarcodeScanner implements LifecycleObserver {

    private static final String EMDK_MANAGER_CLASS = "com.symbol.emdk.EMDKManager";

    private final StringBuilder buffer = new StringBuilder();
    // Key codes whose key-down was consumed, so their key-up is consumed too
    private final Set<Integer> consumedKeys = new HashSet<>();
    private BarcodeScannerListener listener;

    BarcodeScanner() {
    }

    public void registerListener(BarcodeScannerListener listener) {
        this.listener = listener;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        listener = null;
        buffer.setLength(0);
        consumedKeys.clear();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (buffer.length() == 0) {
                return false;
            }
            String barcode = buffer.toString();
            buffer.setLength(0);
            consumedKeys.add(keyCode);
            if (listener != null) {
                listener.onBarcodeScanResult(barcode);
            }
            return true;
        }
        int unicodeChar = event.getUnicodeChar();
        if (unicodeChar == 0) {
            return false;
        }
        buffer.append((char) unicodeChar);
        consumedKeys.add(keyCode);
        return true;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return consumedKeys.remove(keyCode);
    }

    public boolean hasEmdkSupport() {
        try {
            Class.forName(EMDK_MANAGER_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    // Without the vendor scanner SDK there is no scanner to trigger
    public void onSoftKeyScan() {}
}
