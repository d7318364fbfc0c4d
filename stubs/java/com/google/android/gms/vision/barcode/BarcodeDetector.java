/*
 * Stand-in for Google Play services vision's BarcodeDetector (play-services-vision, not served
 * here): finds a QR code in a camera frame with zxing core's QR reader. A code keeps its id while
 * the same text stays in view.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private final int barcodeFormats;
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final Map<String, Integer> ids = new HashMap<>();
    private int nextId = 0;

    private BarcodeDetector(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    }

    @Override
    public synchronized SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        // Only QR codes are read, and at most one per frame, whereas Play services' detector reads
        // many formats and several codes in one frame.
        if ((barcodeFormats & Barcode.QR_CODE) == 0) {
            return found;
        }
        Frame.Metadata metadata = frame.getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        ByteBuffer luminance = frame.getGrayscaleImageData();
        byte[] pixels = new byte[width * height];
        luminance.get(pixels);

        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(pixels, width, height, 0, 0, width, height, false))), hints);
        } catch (ReaderException e) {
            // No readable QR code in this frame.
            return found;
        } finally {
            reader.reset();
        }

        String text = result.getText();
        Integer id = ids.get(text);
        if (id == null) {
            id = nextId++;
            ids.put(text, id);
        }
        found.put(id, new Barcode(text, uprightBounds(result.getResultPoints(), width, height, metadata.getRotation())));
        return found;
    }

    /** The box around the code's finder points, turned the way the frame's rotation turns the image. */
    private static Rect uprightBounds(ResultPoint[] points, int width, int height, int rotation) {
        Rect bounds = null;
        for (ResultPoint point : points) {
            int x = Math.round(point.getX());
            int y = Math.round(point.getY());
            int ux;
            int uy;
            switch (rotation) {
                case Frame.ROTATION_90:
                    ux = height - 1 - y;
                    uy = x;
                    break;
                case Frame.ROTATION_180:
                    ux = width - 1 - x;
                    uy = height - 1 - y;
                    break;
                case Frame.ROTATION_270:
                    ux = y;
                    uy = width - 1 - x;
                    break;
                default:
                    ux = x;
                    uy = y;
            }
            if (bounds == null) {
                bounds = new Rect(ux, uy, ux, uy);
            } else {
                bounds.union(ux, uy);
            }
        }
        return bounds != null ? bounds : new Rect();
    }

    public static class Builder {
        /**
         * Left at 0, this detector finds nothing, whereas in Play services 0 is
         * Barcode.ALL_FORMATS, so every format is read.
         */
        private int barcodeFormats = 0;

        /**
         * The context is ignored here, whereas Play services uses it to load its detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            barcodeFormats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(barcodeFormats);
        }
    }
}
