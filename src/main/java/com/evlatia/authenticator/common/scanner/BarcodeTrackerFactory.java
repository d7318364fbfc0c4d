/*
 * The MultiProcessor calls create once for each newly tracked barcode. Each barcode gets its own
 * BarcodeGraphic on the shared overlay and the same listener, so every code is reported once
 * through that listener.
 */
package com.evlatia.authenticator.common.scanner;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

/**
 * Makes a tracker and its graphic on the overlay for every new barcode the detector finds.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final GraphicOverlay mOverlay;
    private final BarcodeGraphicTracker.BarcodeUpdateListener mListener;

    public BarcodeTrackerFactory(GraphicOverlay overlay, BarcodeGraphicTracker.BarcodeUpdateListener listener) {
        mOverlay = overlay;
        mListener = listener;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        return new BarcodeGraphicTracker(mOverlay, new BarcodeGraphic(mOverlay), mListener);
    }
}
