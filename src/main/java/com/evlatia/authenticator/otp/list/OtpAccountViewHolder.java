/*
 * Builds each row holder's TOTP update task and HOTP refresh listener, both bound to this holder,
 * and wires the refresh button to the listener.
 */
package com.evlatia.authenticator.otp.list;

import android.view.View;

public class OtpAccountViewHolder extends OtpAccountViewHolderBase
{

  OtpAccountViewHolder(View itemView)
  {
    super(itemView);
    mTotpAccountUpdateTask = new TotpAccountUpdateTask(this);
    mUpdateHotpTokenOnClickListener = new UpdateHotpTokenOnClickListener(this);
    mRefreshCodeButton.setOnClickListener(mUpdateHotpTokenOnClickListener);
  }
}
