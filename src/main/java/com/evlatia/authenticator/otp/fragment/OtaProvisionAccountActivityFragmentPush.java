/*
 * Instead of relaunching the parent activity, hands the downloaded otpauth URL straight to the
 * hosting OtpProcessing activity, which adds the account and then navigates back.
 */
package com.evlatia.authenticator.otp.fragment;

import com.evlatia.authenticator.otp.activity.OtpProcessing;
import com.evlatia.ui.UiThread;

public class OtaProvisionAccountActivityFragmentPush extends OtaProvisionAccountActivityFragment {

    @Override
    protected void addToken(String otpauthUrl) {
        UiThread.run(new Runnable() {
            @Override
            public void run() {
                // The host activity must implement OtpProcessing, or this cast throws
                // ClassCastException.
                OtpProcessing activity = (OtpProcessing) getActivity();
                // The form was left or re-created meanwhile: the URL is dropped.
                if (activity != null) {
                    activity.addOtpAccount(otpauthUrl);
                    activity.onBackPressed();
                }
            }
        });
    }

}
