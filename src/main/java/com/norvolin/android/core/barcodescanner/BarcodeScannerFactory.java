/*
 * Returns a new BarcodeScanner on every call, so no two callers share a scanner.
 */
package com.norvolin.android.core.barcodescanner;

import android.app.Activity;

/**
 * Gives each activity its own BarcodeScanner.
 */
public class BarcodeScannerFactory {

    private BarcodeScannerFactory() {
    }

    public static BarcodeScanner getBarcodeScanner(Activity activity) {
        return new BarcodeScanner();
    }
}
