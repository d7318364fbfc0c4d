/*
 * Caches the views of one account row, looked up once by id so that binding doesn't search the row
 * again.
 */
package com.evlatia.authenticator.otp.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.ui.view.CountdownView;

public class OtpAccountViewHolderBase extends RecyclerView.ViewHolder
{

  final TextView mIssuerTextView;
  final TextView mAccountTextView;
  /**
   * Written by both the TOTP task and the HOTP listener, but bind hands the account to only one of
   * them.
   */
  final TextView mTokenTextView;
  final CountdownView mCountdownView;
  final LinearLayout mAccountEditButtonBar;
  final ImageView mDynamicCsc;
  final ImageButton mRefreshCodeButton;
  /**
   * These two are assigned by the subclass constructor, not here, and are null until then.
   */
  public TotpAccountUpdateTask mTotpAccountUpdateTask;
  UpdateHotpTokenOnClickListener mUpdateHotpTokenOnClickListener;

  public OtpAccountViewHolderBase(View itemView)
  {
    super(itemView);
    mCountdownView = (CountdownView)itemView.findViewById(R.id.countdown_timer);
    mDynamicCsc = (ImageView)itemView.findViewById(R.id.dynamic_csc);
    mRefreshCodeButton = (ImageButton)itemView.findViewById(R.id.refresh_hotp);
    mIssuerTextView = (TextView)itemView.findViewById(R.id.issuer_name);
    mTokenTextView = (TextView)itemView.findViewById(R.id.token_value);
    mAccountEditButtonBar = (LinearLayout)itemView.findViewById(R.id.account_edit_button_bar);
    mAccountTextView = (TextView)itemView.findViewById(R.id.account_name);
  }
}
