/*
 * Drives a HOTP row: it shows a token on demand, rate-limits the refresh button and blanks the
 * token after a timeout. All of this goes through one Handler per listener, whose pending
 * callbacks are cancelled on every account change and click.
 */
package com.evlatia.authenticator.otp.list;

import android.os.Handler;
import android.view.View;

import com.evlatia.authenticator.otp.model.OtpAccount;

public class UpdateHotpTokenOnClickListenerBase implements View.OnClickListener
{
  /**
   * Milliseconds the refresh button stays disabled after each click.
   */
  private final static long HOTP_MIN_TIME_INTERVAL_BETWEEN_CODES = 3000;
  protected final Handler mHandler = new Handler();
  protected OtpAccount mOtpAccount;
  protected OtpAccountViewHolder mOtpAccountViewHolder;

  public UpdateHotpTokenOnClickListenerBase(OtpAccountViewHolder otpAccountViewHolder)
  {
    mOtpAccountViewHolder = otpAccountViewHolder;
  }

  @Override
  public void onClick(View view)
  {
    // Each click fetches the next value, then greys out and disables the button for 3 s. The
    // previous code's blanking is dropped, so the new code gets its full display time.
    mHandler.removeCallbacksAndMessages(null);
    String token = mOtpAccount.getNextOtpValue();
    mOtpAccountViewHolder.mTokenTextView.setText(token);
    mOtpAccountViewHolder.mRefreshCodeButton.setAlpha(0.25f);
    mOtpAccountViewHolder.mRefreshCodeButton.setClickable(false);
    mHandler.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        mOtpAccountViewHolder.mRefreshCodeButton.setAlpha(1.0f);
        mOtpAccountViewHolder.mRefreshCodeButton.setClickable(true);
      }
    }, HOTP_MIN_TIME_INTERVAL_BETWEEN_CODES);
    setDisplayTimeout(OtpAccount.HOTP_TOKEN_DISPLAY_TIMEOUT);
  }

  void setOtpAccount(OtpAccount otpAccount)
  {
    // Cancelling first drops the previous account's blanking and re-enable callbacks, so a
    // recycled row starts with an enabled button.
    mHandler.removeCallbacksAndMessages(null);
    mOtpAccountViewHolder.mRefreshCodeButton.setAlpha(1.0f);
    mOtpAccountViewHolder.mRefreshCodeButton.setClickable(true);
    mOtpAccount = otpAccount;
    if (mOtpAccount != null)
    {
      mOtpAccountViewHolder.mTokenTextView.setText(mOtpAccount.getCurrentToken());
      // Blanking is scheduled for whatever display time the account has left.
      setDisplayTimeout(mOtpAccount.getHotpRemainingTime());
    }
  }

  private void setDisplayTimeout(long displayTimeout)
  {
    // A timeout of zero or less schedules nothing and leaves the text as set.
    if (displayTimeout > 0)
    {
      mHandler.postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          // mOtpAccount is read when this fires, not when it was posted.
          mOtpAccountViewHolder.mTokenTextView.setText(mOtpAccount.getBlanks());
        }
      }, displayTimeout);
    }
  }
}
