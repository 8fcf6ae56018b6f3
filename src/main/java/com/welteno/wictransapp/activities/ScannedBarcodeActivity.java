package com.welteno.wictransapp.activities;

import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.TextView;

import b.b.c.l;

import com.welteno.wictransapp.R;

import d.d.a.b.i.l.k4;
import d.d.a.b.i.l.r2;

import app.lorrinix.listeners.BarcodeResultHandler;
import app.lorrinix.listeners.ScannerSurfaceCallback;

public class ScannedBarcodeActivity extends l {
    public d.d.a.b.o.a_2 cameraSource;
    public d.d.a.b.o.d.b_2 barcodeDetector;
    public SurfaceView cameraSurface;
    public TextView barcodeValueView;
    public String lastBarcode = "";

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
        synchronized (cameraSource.b) {
            cameraSource.b();
            d.d.a.b.o.a_2.a_3 frameProcessor = cameraSource.k;
            d.d.a.b.o.b_2 detector = frameProcessor.j;
            if (detector != null) {
                detector.d();
                frameProcessor.j = null;
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        android.widget.Toast.makeText(getApplicationContext(), "Recherche de Code ", android.widget.Toast.LENGTH_SHORT).show();
        // -----------  Cree le detecteur  ------------------
        r2 barcodeOptions = new r2();
        barcodeOptions.j = 0;
        k4 nativeDetector = new k4(this, barcodeOptions);
        barcodeDetector = new d.d.a.b.o.d.b_2(nativeDetector, null);
        // -----------  Cree le lecteur  ---------------------
        cameraSource = new d.d.a.b.o.a_2(null);
        cameraSource.a = this;
        cameraSource.f = 1920;
        cameraSource.g = 1080;
        cameraSource.h = true;
        cameraSource.k = cameraSource.new a_3(barcodeDetector);
        // ---------   Cree à chaque fois le handler du surface holder  ----------
        cameraSurface.getHolder().addCallback(new ScannerSurfaceCallback(this));
        // ------------ Cree le scanner -----------------------------------------
        // set up the Barcode Detector to do the scanning
        BarcodeResultHandler barcodeResultHandler = new BarcodeResultHandler(this);
        synchronized (barcodeDetector.a) {
            d.d.a.b.o.b_2.b_3 previous = barcodeDetector.b;
            if (previous != null) {
                BarcodeResultHandler previousHandler = (BarcodeResultHandler) previous;
            }
            barcodeDetector.b = barcodeResultHandler;
        }
    }
}
