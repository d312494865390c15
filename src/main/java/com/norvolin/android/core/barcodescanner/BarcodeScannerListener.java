package com.norvolin.android.core.barcodescanner;

/**
 * Receives the codes a BarcodeScanner reads.
 */
public interface BarcodeScannerListener {
    void onBarcodeScanResult(String barcode);
}
