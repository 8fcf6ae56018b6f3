/*
 * Receives barcode detections, keeps the first barcode's display value on the activity, then on
 * the main thread shows it, returns it to the caller as "SCAN_RESULT" with RESULT_OK and finishes
 * the scanner. A batch with no barcodes is ignored, so scanning goes on until something is read.
 */
package app.lorrinix.listeners;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;

import com.welteno.wictransapp.activities.ScannedBarcodeActivity;

public class BarcodeResultHandler implements Detector.Processor<Barcode> {
    public final ScannedBarcodeActivity activity;

    @Override
    public void receiveDetections(final Detector.Detections<Barcode> detections) {
        final SparseArray<Barcode> barcodes = detections.getDetectedItems();
        // Only the entry at index 0 of the SparseArray is used; any other barcodes in the same
        // frame are dropped.
        if (barcodes.size() != 0) {
            this.activity.lastBarcode = barcodes.valueAt(0).displayValue;
            System.out.println(new StringBuilder("------ ").append(this.activity.lastBarcode).append("-----").toString());
            System.out.println(new StringBuilder("***** ").append(this.activity.lastBarcode.toString().trim()).append("******").toString());
            // Copied to a local so the runnable uses this frame's value even if a later detection
            // overwrites lastBarcode before it runs.
            final String value = this.activity.lastBarcode;
            // detections arrive on the detector's thread: the view and the result go through the
            // main thread
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.barcodeValueView.setText(value);
                    // hand the scanned value back to the calling activity
                    final Intent result = new Intent();
                    result.putExtra("SCAN_RESULT", value);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                }
            });
        }
    }
    
    public BarcodeResultHandler(final ScannedBarcodeActivity activity) {
        this.activity = activity;
    }
}
