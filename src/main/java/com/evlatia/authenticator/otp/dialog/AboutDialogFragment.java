/*
 * Shows an about dialog that closes on any tap on its inflated root and fills the version text
 * view with the installed package's version name when that can be read. If the view or the package
 * info is missing, the text stays as the layout defines it.
 */
package com.evlatia.authenticator.otp.dialog;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.list.OtpAccountListAdapter;

public class AboutDialogFragment extends DialogFragment {

    private CharSequence mIssuer;

    private CharSequence mAccount;

    private OtpAccountListAdapter mOtpAccountListAdapter;

    private ViewGroup mOtpAccountView;

    public AboutDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.about_dialog_fragment, container);

        // A tap anywhere on the root view, not only on a button, dismisses the dialog.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final TextView aboutVersion = (TextView) v.findViewById(R.id.about_version);
        // Each lookup in this chain may yield null; the code checks each one and skips the rest,
        // leaving the version view unchanged.
        if (aboutVersion != null) {
            final PackageManager packageManager = getContext().getPackageManager();
            if (packageManager != null) {
                try {
                    // Flags 0 ask only for basic package info, which already includes versionName.
                    // If the name lookup throws NameNotFoundException, the empty catch below
                    // leaves the version text untouched.
                    final PackageInfo pInfo = packageManager.getPackageInfo(getContext().getPackageName(), 0);
                    if (pInfo != null) {
                        aboutVersion.setText(pInfo.versionName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                }
            }
        }

        return v;
    }

}
