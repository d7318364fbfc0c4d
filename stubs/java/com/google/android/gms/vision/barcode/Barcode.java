/*
 * Stand-in for Google Play services vision's Barcode (play-services-vision, not served here):
 * one code found in a camera frame, with its text and its place in the frame.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

/**
 * This stub has only a text and a box, whereas Play services' Barcode also has format,
 * valueFormat, cornerPoints and typed values.
 */
public class Barcode {

    public static final int QR_CODE = 256;

    /** The text the code holds, as encoded. */
    public String rawValue;

    /** The text for showing to a user; for the codes read here the same as rawValue. */
    public String displayValue;

    private final Rect boundingBox;

    public Barcode(String rawValue, Rect boundingBox) {
        this.rawValue = rawValue;
        this.displayValue = rawValue;
        this.boundingBox = boundingBox;
    }

    /** Where the code lies in the upright frame, in frame pixels. */
    public Rect getBoundingBox() {
        return new Rect(boundingBox);
    }
}
