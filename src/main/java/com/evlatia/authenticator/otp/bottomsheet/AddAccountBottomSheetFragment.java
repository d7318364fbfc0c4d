/*
 * Bottom sheet that offers two ways to add an OTP account: scan a QR code with an external barcode
 * scanner app through an implicit intent, or open OtaProvisionAccountActivity. If no scanner app
 * can be started, it shows a dialog offering to download one instead. A successful scan's text is
 * passed to the hosting activity, which must implement AddAccountListener or the cast in
 * onActivityResult throws ClassCastException. The cloud path dismisses the sheet at once, but the
 * scan path dismisses it only once the scan result comes back.
 */
package com.evlatia.authenticator.otp.bottomsheet;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.activity.AddAccountListener;
import com.evlatia.authenticator.otp.activity.OtaProvisionAccountActivity;
import com.evlatia.authenticator.otp.dialog.DownloadScannerDialogFragment;

public class AddAccountBottomSheetFragment extends BottomSheetDialogFragment {

    /**
     * Package-private factory, so callers outside this package cannot create the sheet directly.
     */
    static BottomSheetDialogFragment newInstance() {
        return new AddAccountBottomSheetFragment();
    }

    /**
     * Passed to startActivityForResult and matched in onActivityResult to recognise the scanner's
     * reply.
     */
    private static final int SCAN_REQUEST = 1;   // The request code

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_account_bottom_sheet_fragment, container, false);

        // Setup onClick listeners
        View scanQrCodeView = v.findViewById(R.id.scan_qr_code);
        scanQrCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // use intent to call barcode scanning
                Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
                // Restricts the scanner to QR codes, so no other barcode format comes back as a
                // result.
                intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");

                // Don't let the scanner keep a history of the scanned codes
                intentScan.putExtra("SAVE_HISTORY", false);

                // ActivityNotFoundException means no installed app handles the scan action;
                // SecurityException means a handler exists but cannot be launched. Both fall back
                // to the download dialog.
                try {
                    // Calling the fragment's own startActivityForResult sends the result back to
                    // this fragment's onActivityResult, not only to the activity.
                    startActivityForResult(intentScan, SCAN_REQUEST);
                }
                catch (ActivityNotFoundException | SecurityException wrong) {
                    //show dialog to download the application
                    showDownloadScannerDialog();

                }
            }
        });

        View cloudDownloadView = v.findViewById(R.id.cloud_download);
        cloudDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet closes before the provisioning activity starts, so it is not left
                // showing underneath it.
                dismiss();
                Intent intent = new Intent(getActivity(), OtaProvisionAccountActivity.class);
                startActivity(intent);
            }
        });

        return v;
    }

    private void showDownloadScannerDialog(){
        FragmentManager fragmentManager = getFragmentManager();
        // getFragmentManager returns null when the fragment is not attached; in that case no
        // dialog is shown and the failed scan passes silently.
        if (fragmentManager != null) {
            new DownloadScannerDialogFragment().show(fragmentManager, "download_scanner_dialog_fragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case SCAN_REQUEST:
                // The sheet closes on every scan reply, including a cancelled one.
                dismiss();
                // A cancelled or failed scan ends here without notifying the activity.
                if (resultCode == Activity.RESULT_OK) {
                    String scanResult = null;
                    // With a null result intent, scanResult stays null and that null is still
                    // passed on to the listener.
                    if (intent != null) {
                        scanResult = intent.getStringExtra("SCAN_RESULT");
                    }
                    // The cast assumes the host activity implements AddAccountListener; it is null
                    // only when the fragment is detached.
                    AddAccountListener listener = (AddAccountListener) getActivity();
                    if (listener != null){
                        listener.addOtpAccount(scanResult);
                    }
                }
                break;
        }
    }
}
