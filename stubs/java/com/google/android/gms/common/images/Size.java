/*
 * Stand-in for Google Play services' com.google.android.gms.common.images.Size (not served here):
 * the camera preview size that the vision CameraSource reports.
 */
package com.google.android.gms.common.images;

/**
 * This stub has no equals, hashCode or toString, unlike Play services' Size.
 */
public class Size {

    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
