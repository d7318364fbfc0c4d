/*
 * Shows a back-camera preview, feeds its frames to a QR-only barcode detector and hands each newly
 * tracked code to the subclass. onCreateView wires the preview surface, overlay, detector and
 * camera source together, but does not start the camera. onResume, the permission answer and
 * surfaceCreated each call startCameraSource, which does nothing until the surface exists and
 * CAMERA is granted, so the camera starts on whichever of them comes last. onPause and
 * surfaceDestroyed stop the camera, and onDestroyView releases it, so each camera source is used
 * only for the life of the view that built it.
 */
package com.evlatia.authenticator.common.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.scanner.BarcodeGraphicTracker;
import com.evlatia.authenticator.common.scanner.BarcodeTrackerFactory;
import com.evlatia.authenticator.common.scanner.GraphicOverlay;

import java.io.IOException;

/**
 * Camera preview that looks for QR codes. The camera runs while the fragment is resumed and its
 * preview surface exists; it is released on pause. Each newly seen code is passed to
 * onBarcodeDetected on the detector's thread, not the UI thread.
 */
public abstract class QrCodeScannerFragmentBase extends Fragment implements BarcodeGraphicTracker.BarcodeUpdateListener, SurfaceHolder.Callback {

    private static final String TAG = "QrCodeScanner";
    /**
     * Request code that onRequestPermissionsResult matches; answers with any other code go to the
     * superclass.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 2;

    private SurfaceView mPreview;
    private GraphicOverlay mGraphicOverlay;
    private CameraSource mCameraSource;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; startCameraSource will not start
     * until it is true, because CameraSource.start needs a live surface holder.
     */
    private boolean mSurfaceAvailable = false;

    public QrCodeScannerFragmentBase() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qr_code_scanner, container, false);

        mPreview = (SurfaceView) view.findViewById(R.id.camera_preview);
        mGraphicOverlay = (GraphicOverlay) view.findViewById(R.id.graphic_overlay);
        // Registers this fragment for surface callbacks, so the camera can start when the surface
        // is created rather than now.
        mPreview.getHolder().addCallback(this);

        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(getContext())
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
        // The MultiProcessor asks the factory for a new tracker for each barcode it begins to
        // track, so each code gets its own graphic and a single onBarcodeDetected call.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(new BarcodeTrackerFactory(mGraphicOverlay, this)).build());

        // Built but not started. The requested 1600x1024 preview size is only a request, so the
        // actual size is read back after start.
        mCameraSource = new CameraSource.Builder(getContext(), barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .build();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Even with permission granted, the start returns early if the surface is not there yet;
        // surfaceCreated starts the camera then.
        if (hasCameraPermission()) {
            startCameraSource();
        } else {
            // Fragment.requestPermissions routes the answer back to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read. startCameraSource checks the permission again and returns if
        // it was denied, and isResumed keeps an answer that arrives after a pause from starting
        // the camera.
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            if (isResumed()) {
                startCameraSource();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping without releasing lets the next onResume start the same camera source again.
        mCameraSource.stop();
        // Without this, graphics from the last frames would stay drawn while the camera is
        // stopped.
        mGraphicOverlay.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After release this camera source cannot be started again; a new view builds a new one in
        // onCreateView.
        mCameraSource.release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceAvailable = true;
        // The surface can appear before onResume or while the fragment is paused; in the paused
        // case isResumed keeps the camera off.
        if (isResumed()) {
            startCameraSource();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceAvailable = false;
        // The camera cannot keep drawing to a destroyed surface, so it stops even while the
        // fragment is still resumed; the next surfaceCreated restarts it.
        mCameraSource.stop();
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts the camera once both the preview surface and the CAMERA permission are there.
     */
    private void startCameraSource() {
        // If either is missing this returns silently; the other callback starts the camera later.
        if (!mSurfaceAvailable || !hasCameraPermission()) {
            return;
        }
        try {
            mCameraSource.start(mPreview.getHolder());

            // The overlay takes the preview size as it stands on screen.
            Size size = mCameraSource.getPreviewSize();
            int shorter = Math.min(size.getWidth(), size.getHeight());
            int longer = Math.max(size.getWidth(), size.getHeight());
            // Which side of the preview is longer is not assumed: min and max put the shorter side
            // across in portrait. Example: a 1600x1024 preview gives setCameraInfo(1024, 1600) in
            // portrait and (1600, 1024) in landscape.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mGraphicOverlay.setCameraInfo(shorter, longer, mCameraSource.getCameraFacing());
            } else {
                mGraphicOverlay.setCameraInfo(longer, shorter, mCameraSource.getCameraFacing());
            }
        } catch (IOException | RuntimeException e) {
            // An IOException from start or a RuntimeException is only logged. The preview stays
            // blank, and nothing retries until the next resume or surface creation.
            Log.e(TAG, "startCameraSource: unable to start the camera.", e);
        }
    }

    /**
     * Called by the tracker on the detector's background thread, once per barcode when tracking
     * starts; UI work in an override has to be posted to the main thread.
     */
    @Override
    public abstract void onBarcodeDetected(Barcode barcode);
}
