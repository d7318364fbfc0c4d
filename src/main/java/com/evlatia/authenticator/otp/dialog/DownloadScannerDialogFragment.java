/*
 * Builds an alert dialog whose Install button opens the scanner's store listing through a market:
 * URL; Cancel only closes it.
 */
package com.evlatia.authenticator.otp.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.evlatia.authenticator.R;

/**
 * Says that no barcode scanner app is installed and offers to open its store page.
 */
public class DownloadScannerDialogFragment extends DialogFragment {

    private static final String TAG = "DownloadScannerDialog";
    /**
     * Package id appended to the store URL; it is used only for the link and the log message.
     */
    private static final String SCANNER_PACKAGE = "com.google.zxing.client.android";

    public DownloadScannerDialogFragment() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.download_scanner_title)
                .setMessage(R.string.download_scanner_message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.install, (dialog, which) -> {
                    try {
                        // ACTION_VIEW on a market: URI opens whichever app store handles it. With
                        // none installed, startActivity throws ActivityNotFoundException, and that
                        // is only logged after the dialog has already closed.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SCANNER_PACKAGE)));
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "No app store to install " + SCANNER_PACKAGE + " from.", e);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
