package com.evlatia.authenticator.otp.fragment;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.vision.barcode.Barcode;
import com.evlatia.authenticator.common.fragment.QrCodeScannerFragmentBase;
import com.evlatia.authenticator.otp.activity.OtpProcessing;
import com.evlatia.ui.UiThread;

public class OtpQrCodeScannerFragment extends QrCodeScannerFragmentBase {

    @Override
    public void onBarcodeDetected(Barcode barcode) {
        Log.d("QrCodeScanner", "onBarcodeDetected");

        if (barcode.rawValue.startsWith("otpauth://")) {
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    // The host must implement OtpProcessing, and it must still be attached when
                    // the runnable runs, since the result is used without a null check.
                    OtpProcessing activity = (OtpProcessing) getActivity();
                    activity.addOtpAccount(barcode.rawValue);
                    activity.onBackPressed();
                }
            });
        } else if (barcode.rawValue.startsWith("https://") && barcode.rawValue.contains("oath-ota-provision")) {
            UiThread.run(new Runnable() {
                @Override
                public void run() {
                    OtpProcessing activity = (OtpProcessing) getActivity();
                    activity.addFromOtaProvisionUri(Uri.parse(barcode.rawValue));
                    activity.onBackPressed();
                }
            });
        }
    }

}
