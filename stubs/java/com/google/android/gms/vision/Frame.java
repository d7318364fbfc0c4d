/*
 * Stand-in for Google Play services vision's Frame (play-services-vision, not served here):
 * one camera preview image (NV21) with its size and how far it is turned from upright.
 */
package com.google.android.gms.vision;

import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

/**
 * Unlike Play services' Frame, this stub has no bitmap frames, no frame id or timestamp, and no
 * format in its metadata.
 */
public class Frame {

    public static final int ROTATION_0 = 0;
    public static final int ROTATION_90 = 1;
    public static final int ROTATION_180 = 2;
    public static final int ROTATION_270 = 3;

    private final ByteBuffer imageData;
    private final Metadata metadata;

    private Frame(ByteBuffer imageData, Metadata metadata) {
        this.imageData = imageData;
        this.metadata = metadata;
    }

    /** The luminance plane: the first width * height bytes of the NV21 image. */
    public ByteBuffer getGrayscaleImageData() {
        ByteBuffer luminance = imageData.duplicate();
        luminance.position(0);
        luminance.limit(metadata.width * metadata.height);
        return luminance.slice();
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private int width;
        private int height;
        private int rotation = ROTATION_0;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        /** One of the ROTATION_ constants: the clockwise turn that makes the image upright. */
        public int getRotation() {
            return rotation;
        }
    }

    public static class Builder {
        private ByteBuffer imageData;
        private final Metadata metadata = new Metadata();

        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            // Only NV21 is accepted, whereas Play services' Frame.Builder also takes NV16 and
            // YV12.
            if (format != ImageFormat.NV21) {
                throw new IllegalArgumentException("Only NV21 preview images are supported.");
            }
            if (data.capacity() < width * height) {
                throw new IllegalArgumentException("Image data smaller than " + width + "x" + height);
            }
            imageData = data;
            metadata.width = width;
            metadata.height = height;
            return this;
        }

        public Builder setRotation(int rotation) {
            metadata.rotation = rotation;
            return this;
        }

        public Frame build() {
            if (imageData == null) {
                throw new IllegalStateException("No image data set.");
            }
            return new Frame(imageData, metadata);
        }
    }
}
