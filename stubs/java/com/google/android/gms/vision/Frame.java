/*
 * Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), which no registry here
 * serves. Written from the app's calls only. A Frame is one camera preview image in NV21 (YUV 4:2:0,
 * the luminance plane of width x height bytes first), as CameraSource hands it to a Detector.
 */
package com.google.android.gms.vision;

public class Frame {
    private final byte[] nv21;
    private final int width;
    private final int height;

    /**
     * Mobile Vision builds Frames with Frame.Builder, not this constructor.
     */
    public Frame(byte[] nv21, int width, int height) {
        if (nv21 == null || width <= 0 || height <= 0 || nv21.length < width * height) {
            throw new IllegalArgumentException("An NV21 frame of " + width + "x" + height + " needs at least " + width * height + " bytes");
        }
        this.nv21 = nv21;
        this.width = width;
        this.height = height;
    }

    public byte[] getNv21() {
        return nv21;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
