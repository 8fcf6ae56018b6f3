/*
 * Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), which no registry here
 * serves. Written from the app's calls only. A CameraSource runs the device's back camera
 * (android.hardware.Camera) into a Detector: start(holder) opens the camera, picks the supported
 * preview size nearest the requested one, NV21 frames, continuous auto-focus when asked and
 * supported, shows the preview on the holder and hands every preview frame to the detector as a
 * Frame, on a frame-processing thread of its own (so the detector's processor runs off the main
 * thread). Frames arriving while one is being read are dropped (two callback buffers).
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressWarnings("deprecation") // android.hardware.Camera: the API the app's devices (minSdk 21) all have
public class CameraSource {
    private final Detector<?> detector;
    private final int requestedWidth;
    private final int requestedHeight;
    private final boolean autoFocus;
    private Camera camera;
    private ExecutorService frames;

    private CameraSource(Builder builder) {
        detector = builder.detector;
        requestedWidth = builder.width;
        requestedHeight = builder.height;
        autoFocus = builder.autoFocus;
    }

    /** Opens the camera and starts the preview on the holder; no-op when already started. */
    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        Camera opened;
        try {
            opened = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("Cannot open the camera", e);
        }
        if (opened == null) {
            throw new IOException("This device has no back camera");
        }
        ExecutorService processing = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "CameraSource frames");
            thread.setDaemon(true);
            return thread;
        });
        try {
            Camera.Parameters parameters = opened.getParameters();
            Camera.Size best = null;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            for (Camera.Size size : sizes == null ? Collections.<Camera.Size>emptyList() : sizes) {
                if (best == null || distance(size) < distance(best)) {
                    best = size;
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (autoFocus && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            opened.setParameters(parameters);
            Camera.Size preview = opened.getParameters().getPreviewSize();
            final int width = preview.width, height = preview.height;
            int bufferSize = width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            opened.addCallbackBuffer(new byte[bufferSize]);
            opened.addCallbackBuffer(new byte[bufferSize]);
            opened.setPreviewDisplay(holder);
            opened.setPreviewCallbackWithBuffer((data, cam) -> {
                if (data == null) {
                    return;
                }
                processing.execute(() -> {
                    try {
                        detector.receiveFrame(new Frame(data, width, height));
                    } finally {
                        synchronized (CameraSource.this) {
                            if (camera == cam) {
                                cam.addCallbackBuffer(data); // give the buffer back for a next frame
                            }
                        }
                    }
                });
            });
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            processing.shutdown();
            opened.release();
            throw e instanceof IOException ? (IOException) e : new IOException("Cannot start the camera preview", e);
        }
        camera = opened;
        frames = processing;
        return this;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    /** Stops the preview and frees the camera; start() may open it again. */
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            frames.shutdown();
        }
    }

    /** Stops the camera and releases the detector (and so its processor). */
    public void release() {
        stop();
        detector.release();
    }

    /** The open camera, null when stopped: the device this source runs, e.g. for a host to drive. */
    public synchronized Camera getCamera() {
        return camera;
    }

    public static class Builder {
        private final Detector<?> detector;
        private int width = 1024;
        private int height = 768;
        private boolean autoFocus;

        public Builder(Context context, Detector<?> detector) {
            if (detector == null) {
                throw new IllegalArgumentException("No detector");
            }
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
