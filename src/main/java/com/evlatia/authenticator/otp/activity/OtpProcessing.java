/*
 * Methods an activity offers for adding OTP accounts from URLs and for handling back navigation.
 */
package com.evlatia.authenticator.otp.activity;

import android.net.Uri;

public interface OtpProcessing {
    public void addFromOtaProvisionUri(Uri data);
    public void addOtpAccount(String otpUrl);
    public void onBackPressed();
}
