/*
 * Stand-in for Google Play services vision's Detector (play-services-vision, not served here):
 * finds items in a frame and hands each frame's findings to its processor.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    private Processor<T> processor;

    /** The items in one frame, keyed by an id that stays the same while an item stays in view. */
    public abstract SparseArray<T> detect(Frame frame);

    /** Runs detection on a frame and gives the result to the processor. */
    public void receiveFrame(Frame frame) {
        Detections<T> detections = new Detections<>(detect(frame));
        Processor<T> current;
        synchronized (this) {
            current = processor;
        }
        // With no processor set, the detections are dropped silently, whereas Play services'
        // Detector throws IllegalStateException.
        if (current != null) {
            current.receiveDetections(detections);
        }
    }

    public synchronized void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        Processor<T> current;
        synchronized (this) {
            current = processor;
            processor = null;
        }
        if (current != null) {
            current.release();
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }
}
