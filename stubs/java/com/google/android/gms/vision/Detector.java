/*
 * Stand-in for Mobile Vision (com.google.android.gms:play-services-vision), which no registry here
 * serves. Written from the app's calls only. A Detector finds items of type T in each Frame it
 * receives (receiveFrame, on the caller's thread) and hands them, found or not, to its Processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {
    private final Object lock = new Object();
    private Processor<T> processor;

    /** The items found in one frame, keyed by their index. */
    public abstract SparseArray<T> detect(Frame frame);

    /** Detects in the frame and gives the detections (possibly empty) to the processor. */
    public void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        Processor<T> current;
        synchronized (lock) {
            current = processor;
        }
        // With no processor set, this stub drops the detections, unlike Mobile Vision, which
        // throws IllegalStateException.
        if (current != null) {
            current.receiveDetections(new Detections<>(items));
        }
    }

    /** Sets the processor that receives the detections (replaces the previous one). */
    public void setProcessor(Processor<T> processor) {
        synchronized (lock) {
            this.processor = processor;
        }
    }

    /** Releases the processor; frames received later are detected but go nowhere. */
    public void release() {
        Processor<T> released;
        synchronized (lock) {
            released = processor;
            processor = null;
        }
        if (released != null) {
            released.release();
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        default void release() {
        }
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
