/*
 * Opens the ZXing scanner through IntentIntegrator on first creation, with the beep off, and
 * finishes as soon as its result comes back. A scan with content is returned as RESULT_OK with a
 * one-element list under BARCODE_SCAN_RESULT, and any other result gives RESULT_CANCELED.
 */
package com.norvolin.android.core.barcodescan;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

/**
 * Scans one barcode with the camera and returns it in the string list extra
 * "BARCODE_SCAN_RESULT".
 */
public class BarcodeScanActivity extends AppCompatActivity {

    private static final String EXTRA_BARCODE_SCAN_RESULT = "BARCODE_SCAN_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the scan started before is still running
        if (savedInstanceState == null) {
            new IntentIntegrator(this).setBeepEnabled(false).initiateScan();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // parseActivityResult returns null for results that are not the scanner's, and the
        // contents are null when no code was read; both cases cancel.
        if (result != null && result.getContents() != null) {
            ArrayList<String> barcodes = new ArrayList<>();
            barcodes.add(result.getContents());
            Intent resultIntent = new Intent();
            resultIntent.putStringArrayListExtra(EXTRA_BARCODE_SCAN_RESULT, barcodes);
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
