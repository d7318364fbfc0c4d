/*
 * Shows a dialog that fills the about_version text view with the installed app's version name, and
 * closes when its content view is tapped.
 */
package com.evlatia.authenticator.push.dialog;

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

public class AboutDialogFragment extends DialogFragment {

    public AboutDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_dialog_fragment, container);

        // A tap anywhere on the root view closes the dialog, because there is no separate close
        // button.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutDialogFragment.this.dismiss();
            }
        });

        TextView aboutVersion = (TextView) view.findViewById(R.id.about_version);

        if (aboutVersion != null) {
            PackageManager pm = getContext().getPackageManager();

            if (pm != null) {
                try {
                    // Looks up this app's own package with no extra flags. If the lookup fails, or
                    // either the manager or the info is null, the text view keeps whatever the
                    // layout set.
                    PackageInfo pInfo = pm.getPackageInfo(getContext().getPackageName(), 0);

                    if (pInfo != null) {
                        aboutVersion.setText(pInfo.versionName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // do nothing.
                }
            }
        }

        return view;
    }
}
