/*
 * Holds the set of graphics drawn over the camera preview and maps their preview-pixel positions
 * to view pixels. Detector threads add and remove graphics and set the preview size under mLock,
 * and each change posts an invalidate. onDraw then takes the same lock, recomputes the scale
 * factors from the current view size and draws every graphic.
 */
package com.evlatia.authenticator.common.scanner;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.gms.vision.CameraSource;

import java.util.HashSet;
import java.util.Set;

/**
 * View drawn over the camera preview. Its graphics give positions in camera preview pixels, which
 * translateX and translateY scale to this view's size (and mirror for the front camera).
 */
public class GraphicOverlay extends View {

    private final Object mLock = new Object();
    /**
     * A set, so adding the same graphic on every frame keeps a single copy; the drawing order is
     * not defined.
     */
    private final Set<Graphic> mGraphics = new HashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Both stay 1.0 until onDraw sees a nonzero preview size, so positions are drawn unscaled
     * before setCameraInfo.
     */
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;

    /**
     * One item drawn on the overlay. draw is called on the UI thread.
     */
    public static abstract class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float translateX(float x) {
            float scaled = x * mOverlay.mWidthScaleFactor;
            // The front camera mirrors the image. Example: with a view width of 1080 and a scaled
            // x of 100, the point is drawn at 980.
            return mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT ? mOverlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        public void postInvalidate() {
            // postInvalidate can be called from the detector thread, unlike invalidate.
            mOverlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    /**
     * The preview size as upright on screen, and which camera it comes from.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (mLock) {
            if (mPreviewWidth != 0 && mPreviewHeight != 0) {
                // Computed on each draw, so a layout change is picked up on the next frame.
                // Example: a 1080x1920 view over a 1024x1600 preview gives factors of about 1.0547
                // and 1.2.
                mWidthScaleFactor = (float) getWidth() / (float) mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / (float) mPreviewHeight;
            }
            // Drawing under the lock keeps detector threads from changing the set during the
            // iteration.
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
