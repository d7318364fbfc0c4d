/*
 * Concrete TOTP row updater; all behavior comes from TotpAccountUpdateTaskBase.
 */
package com.evlatia.authenticator.otp.list;

public class TotpAccountUpdateTask extends TotpAccountUpdateTaskBase
{

  TotpAccountUpdateTask(OtpAccountViewHolder otpAccountViewHolder)
  {
    super(otpAccountViewHolder);
  }
}
