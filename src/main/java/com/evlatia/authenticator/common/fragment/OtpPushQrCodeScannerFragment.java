/*
 * Routes a scanned QR code to the hosting activity, which must implement OtpProcessing. An otpauth
 * link is handed over as an account URL, and an https link containing "-ota-provision" is handed
 * over as a provisioning URI. Both handlers run through UiThread.run and then call onBackPressed
 * to leave the scanner.
 */
package com.evlatia.authenticator.common.fragment;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.vision.barcode.Barcode;
import com.evlatia.authenticator.otp.activity.OtpProcessing;
import com.evlatia.ui.UiThread;

public class OtpPushQrCodeScannerFragment extends QrCodeScannerFragmentBase {

    @Override
    public void onBarcodeDetected(final Barcode barcode) {
        Log.d("QrCodeScanner", "onBarcodeDetected");
        // These are the same prefix tests that BarcodeGraphic.draw uses, so a code the overlay
        // labels "Unsupported QR Code." falls through both branches here and nothing happens.
        if (barcode.rawValue.startsWith("otpauth://")) {
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    OtpProcessing otpProcessing = (OtpProcessing) getActivity();
                    otpProcessing.addOtpAccount(barcode.rawValue);
                    otpProcessing.onBackPressed();
                }
            });
        }
        else if (barcode.rawValue.startsWith("https://") && barcode.rawValue.contains("-ota-provision")) {
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    OtpProcessing otpProcessing = (OtpProcessing) getActivity();
                    otpProcessing.addFromOtaProvisionUri(Uri.parse(barcode.rawValue));
                    otpProcessing.onBackPressed();
                }
            });
        }
    }
}
