/*
 * Refreshes a TOTP row's token and countdown. Once started, run reposts itself every 100 ms and
 * rewrites the token only when the time-step counter changes.
 */
package com.evlatia.authenticator.otp.list;

import android.os.Handler;

import com.evlatia.authenticator.otp.model.OtpAccount;
import com.evlatia.authenticator.otp.model.OtpType;

public class TotpAccountUpdateTaskBase implements Runnable
{

  /**
   * Static, so all tasks share one Handler; stop removes only this task's callbacks.
   */
  private static final Handler HANDLER = new Handler();
  private boolean mRunning = false;
  /**
   * MIN_VALUE forces the first run after start to write the token.
   */
  private long mLastCounter = Long.MIN_VALUE;

  protected OtpAccount mOtpAccount = null;
  protected OtpAccountViewHolder  mOtpAccountViewHolder;

  public TotpAccountUpdateTaskBase(OtpAccountViewHolder  otpAccountViewHolder)
  {
    mOtpAccountViewHolder = otpAccountViewHolder;
  }

  @Override
  public void run()
  {
    if (mRunning && mOtpAccount != null)
    {
      if (mOtpAccount.getOtpType() == OtpType.TOTP || mOtpAccount.getOtpType() == OtpType.DynamicCscTOTP)
      {
        final long nowMs = System.currentTimeMillis();
        final long startTime = mOtpAccount.getStartTimeSecsT0();
        final long timeStep = mOtpAccount.getTimeStep();
        final long timeSecsSinceStart = (nowMs / 1000) - startTime;

        final long currentCounter;
        if (timeSecsSinceStart >= 0)
        {
          currentCounter = timeSecsSinceStart / timeStep;
        }
        else
        {
          // Floor division for times before T0: with a step of 30, -1 s gives (-1 - 29) / 30 = -1,
          // where plain division would give 0.
          currentCounter = (timeSecsSinceStart - (timeStep - 1)) / timeStep;
        }

        if (mLastCounter != currentCounter)
        {
          mLastCounter = currentCounter;
          updateValues();
        }

        // Start of the next step in ms. With T0 0, step 30 and now 95000 ms, the counter is 3, the
        // next start is 120000 and the phase is 25000 / 30000 ≈ 0.83.
        final long nextValueStartTime = (startTime + (currentCounter + 1) * timeStep) * 1000;

        mOtpAccountViewHolder.mCountdownView.setPhase((nextValueStartTime - nowMs) / (timeStep * 1000.0));

        HANDLER.postDelayed(this, 100);
      }

    }
  }

  protected void updateValues()
  {
    String token = mOtpAccount.getNextOtpValue();
    mOtpAccountViewHolder.mTokenTextView.setText(token);
  }

  public void start()
  {
    // A run that returned without reposting, for a null or HOTP account, leaves mRunning true, so
    // only stop followed by start resumes the loop.
    if (!mRunning)
    {
      mLastCounter = Long.MIN_VALUE;
      mRunning = true;
      run();
    }
  }

  public void stop()
  {
    HANDLER.removeCallbacks(this);
    mLastCounter = Long.MIN_VALUE;
    mRunning = false;
  }

  void setOtpAccount(OtpAccount otpAccount)
  {
    mOtpAccount = otpAccount;
  }
}
