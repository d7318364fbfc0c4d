/*
 * Stand-in for Google Play services vision's Tracker (play-services-vision, not served here):
 * follows one detected item from frame to frame; MultiProcessor calls it.
 */
package com.google.android.gms.vision;

public class Tracker<T> {

    /** A new item, with the id that the detector gives it while it stays in view. */
    public void onNewItem(int id, T item) {
    }

    /** The item is in the latest frame. */
    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    /** The item is not in the latest frame; it may come back. */
    public void onMissing(Detector.Detections<T> detections) {
    }

    /** The item is gone for good, or the processor is released. */
    public void onDone() {
    }
}
