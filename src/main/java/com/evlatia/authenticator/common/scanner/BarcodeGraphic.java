/*
 * Draws one line of text in a GraphicOverlay, under a detected barcode, saying what the scanner
 * would do with it. The detector side calls updateItem with each new frame's Barcode, which stores
 * it and posts an invalidate. draw then reads that barcode once, maps its bounding box into view
 * coordinates with translateX/translateY, and picks the text by the same prefix tests the scanner
 * fragment uses to act on a code.
 */
package com.evlatia.authenticator.common.scanner;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;

import com.google.android.gms.vision.barcode.Barcode;
import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.application.AuthenticatorApp;

/**
 * Graphic instance for rendering a label below a detected barcode within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    /**
     * Only stored and returned here; whoever tracks the barcode assigns it through setId.
     */
    private int mId;

    /**
     * Volatile because updateItem writes it and draw reads it, possibly on different threads; draw
     * copies it into a local once so the whole frame uses the same barcode even if a newer one
     * arrives mid-draw.
     */
    private volatile Barcode mBarcode;

    private Paint mTextPaint;
    private static int mCurrentColorIndex = 0;

    BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);

        mTextPaint = new Paint();
        mTextPaint.setColor(AuthenticatorApp.getResourceColor(R.color.sp_dark_green));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // Paint.setTextSize takes raw pixels, so this size is not scaled for screen density.
        mTextPaint.setTextSize(76);
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public Barcode getBarcode() {
        return mBarcode;
    }

    /**
     * Updates the barcode instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void updateItem(Barcode barcode) {
        mBarcode = barcode;
        postInvalidate();
    }

    /**
     * Draws the account label of the detected barcode, or an unsupported notice, on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = mBarcode;

        if (barcode == null) {
            return;
        }

        // Maps the barcode's bounding box into view coordinates.
        RectF rect = new RectF(barcode.getBoundingBox());

        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        // Draws a label below the barcode naming the detected account.
        float x = rect.centerX();
        // With CENTER alignment the text is centred on the box; for example, a box whose mapped
        // bottom is 400 and centre is 250 puts the baseline at (250, 500).
        float y = rect.bottom+100;

        if (barcode.rawValue.startsWith("otpauth://")) {
            Uri uri = Uri.parse(barcode.rawValue);
            // A link without a label draws an empty label; one without an issuer, the label alone.
            String label = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "";
            String issuer = uri.getQueryParameter("issuer");
            // For example, a path "/Example:alice" is drawn as "Example:alice" whatever the issuer
            // parameter says; "/alice" with issuer=Example becomes "Example:alice", and "/alice"
            // without an issuer stays "alice".
            String account = (label.contains(":") || issuer == null) ? label : issuer + ":" + label;
            canvas.drawText(account, x, y, mTextPaint);
        }
        else if (barcode.rawValue.startsWith("https://") && barcode.rawValue.contains("-ota-provision")) {
            // A provisioning link, which the scanners download from, is labelled with its link.
            canvas.drawText(barcode.rawValue, x, y, mTextPaint);
        }
        else {
            canvas.drawText("Unsupported QR Code.", x, y, mTextPaint);
        }
    }
}
