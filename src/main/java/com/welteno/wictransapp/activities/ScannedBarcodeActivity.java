/*
 * Shows a camera preview for reading barcodes. onCreate binds the surface and the result text
 * view. Each onResume builds a fresh BarcodeDetector and a CameraSource that feeds it 1920×1080
 * autofocus preview frames. It then attaches a new ScannerSurfaceCallback to the surface and sets
 * a BarcodeResultHandler as the detector's processor, both given this activity. onPause releases
 * the camera source, so the pair is rebuilt on the next resume.
 */
package com.welteno.wictransapp.activities;

import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welteno.wictransapp.R;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import app.lorrinix.listeners.BarcodeResultHandler;
import app.lorrinix.listeners.ScannerSurfaceCallback;

public class ScannedBarcodeActivity extends AppCompatActivity {
    public CameraSource cameraSource;
    public BarcodeDetector barcodeDetector;
    public SurfaceView cameraSurface;
    public TextView barcodeValueView;
    public String lastBarcode = "";
    public ScannerSurfaceCallback surfaceCallback;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_scan_barcode);
        barcodeValueView = (TextView)findViewById(R.id.txtBarcodeValue);
        cameraSurface = (SurfaceView)findViewById(R.id.surfaceView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // stops the camera and releases the detector
        cameraSource.release();
    }
    @Override
    public void onResume() {
        super.onResume();
        android.widget.Toast.makeText(getApplicationContext(), "Recherche de Code ", android.widget.Toast.LENGTH_SHORT).show();
        // -----------  Cree le detecteur  ------------------
        barcodeDetector = new BarcodeDetector.Builder(this).setBarcodeFormats(0).build();
        // -----------  Cree le lecteur  ---------------------
        cameraSource = new CameraSource.Builder(this, barcodeDetector).setRequestedPreviewSize(1920, 1080).setAutoFocusEnabled(true).build();
        // ---------   Cree à chaque fois le handler du surface holder, à la place du précédent  ----------
        cameraSurface.getHolder().removeCallback(surfaceCallback);
        // Removing the previous callback first keeps a single callback on the holder however many
        // times the activity resumes; on the first resume the field is still null.
        surfaceCallback = new ScannerSurfaceCallback(this);
        cameraSurface.getHolder().addCallback(surfaceCallback);
        // ------------ Cree le scanner -----------------------------------------
        // set up the Barcode Detector to do the scanning
        BarcodeResultHandler barcodeResultHandler = new BarcodeResultHandler(this);
        // A new handler is made on every resume to match the new detector it is attached to.
        barcodeDetector.setProcessor(barcodeResultHandler);
    }
}
