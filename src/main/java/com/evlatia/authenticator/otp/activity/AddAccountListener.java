/*
 * Callback through which a caller hands over an otpauth URL to be added as an account.
 */
package com.evlatia.authenticator.otp.activity;

public interface AddAccountListener {
    public void addOtpAccount(String otpauthUrl);
}
