/*
 * Callbacks a row uses to change the account list by id.
 */
package com.evlatia.authenticator.otp.list;

public interface OtpAccountList
{

  void remove(long otpAccountId);

  void updateOtpAccountModel(long otpAccountId, String newAccountName);
}
