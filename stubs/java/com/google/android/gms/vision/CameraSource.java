/*
 * Stand-in for Google Play services vision's CameraSource (play-services-vision, not served
 * here): runs the camera's preview on a surface and hands the newest preview frame to a detector
 * on a frame-processing thread of its own.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Unlike Play services' CameraSource, this one sets no preview frame rate, its builder has no
 * setRequestedFps, and it has no start() that runs without a surface.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";

    private final Context context;
    private final Detector<?> detector;
    private final int facing;
    private final int requestedWidth;
    private final int requestedHeight;

    private final Object cameraLock = new Object();
    private final FrameProcessor frameProcessor = new FrameProcessor();
    private Camera camera;
    private Thread processingThread;
    private Size previewSize;
    private int rotation = Frame.ROTATION_0;

    private CameraSource(Builder builder) {
        context = builder.context;
        detector = builder.detector;
        facing = builder.facing;
        requestedWidth = builder.requestedWidth;
        requestedHeight = builder.requestedHeight;
    }

    /** Opens the camera and shows its preview on the holder's surface; frames go to the detector. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            if (camera != null) {
                return this;
            }
            Camera opened = openCamera();
            try {
                opened.setPreviewDisplay(holder);
                opened.startPreview();
            } catch (IOException | RuntimeException e) {
                opened.release();
                throw e;
            }
            camera = opened;
            frameProcessor.setActive(true);
            processingThread = new Thread(frameProcessor, TAG);
            processingThread.start();
        }
        return this;
    }

    /** Stops the preview and frees the camera for other apps; start may be called again. */
    public void stop() {
        synchronized (cameraLock) {
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        }
    }

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    /** The preview size that the camera runs at, as the sensor sees it; null before start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera openCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        Camera opened = Camera.open(cameraId);

        Camera.Parameters parameters = opened.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (best == null || distance(size) < distance(best)) {
                best = size;
            }
        }
        parameters.setPreviewSize(best.width, best.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        // Continuous-picture focus is set whenever the camera supports it, whereas Play services'
        // CameraSource changes focus only after its builder's setAutoFocusEnabled(true).
        if (parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        opened.setParameters(parameters);
        previewSize = new Size(best.width, best.height);

        // The sensor's image is turned by info.orientation; the display by its own rotation.
        int displayDegrees = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation() * 90;
        int angle;
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + displayDegrees) % 360;
            opened.setDisplayOrientation((360 - angle) % 360);
        } else {
            angle = (info.orientation - displayDegrees + 360) % 360;
            opened.setDisplayOrientation(angle);
        }
        rotation = angle / 90;

        // Each preview frame arrives as a new array through setPreviewCallback, whereas Play
        // services' CameraSource reuses a few buffers through setPreviewCallbackWithBuffer.
        opened.setPreviewCallback((data, c) -> frameProcessor.setNextFrame(data));
        return opened;
    }

    private int distance(Camera.Size size) {
        return Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
    }

    /** Detection runs on its own thread; a frame that arrives while one is being read replaces the waiting one. */
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        private boolean active = false;
        private byte[] pendingFrame;

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                pendingFrame = null;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data) {
            synchronized (lock) {
                pendingFrame = data;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                synchronized (lock) {
                    while (active && pendingFrame == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!active) {
                        return;
                    }
                    data = pendingFrame;
                    pendingFrame = null;
                }
                try {
                    // Frames here carry no id or timestamp, whereas Play services' CameraSource
                    // sets both on every frame it hands to the detector.
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setRotation(rotation)
                            .build());
                } catch (RuntimeException e) {
                    Log.e(TAG, "Frame processing failed.", e);
                }
            }
        }
    }

    public static class Builder {
        private final Context context;
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private int requestedWidth = 1024;
        private int requestedHeight = 768;

        public Builder(Context context, Detector<?> detector) {
            this.context = context;
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(this);
        }
    }
}
