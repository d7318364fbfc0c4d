/*
 * Concrete HOTP refresh listener; all behavior comes from UpdateHotpTokenOnClickListenerBase.
 */
package com.evlatia.authenticator.otp.list;

class UpdateHotpTokenOnClickListener extends UpdateHotpTokenOnClickListenerBase
{
  UpdateHotpTokenOnClickListener(OtpAccountViewHolder otpAccountViewHolder)
  {
    super(otpAccountViewHolder);
  }
}
