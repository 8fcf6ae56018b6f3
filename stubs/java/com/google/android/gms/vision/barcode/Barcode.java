/*
 * Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), which no registry here
 * serves. Written from the app's calls only. One barcode read by BarcodeDetector: the decoded text
 * (rawValue) and the text to show (displayValue, the same text here).
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;
    public String displayValue;

    public Barcode(String rawValue, String displayValue) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
    }
}
