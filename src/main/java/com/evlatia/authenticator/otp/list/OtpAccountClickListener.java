/*
 * Supplies the activity-side lookups that the shared row listener needs: the coordinator layout
 * for its snackbar and the support fragment manager for its dialogs. It also sets the static
 * highlight colors from app resources.
 */
package com.evlatia.authenticator.otp.list;

import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.application.AuthenticatorApp;

class OtpAccountClickListener extends OtpAccountClickListenerBase
{
  OtpAccountClickListener(OtpAccountList otpAccountList, ViewGroup otpAccountView)
  {
    super(otpAccountList, otpAccountView);
    // These fields are static, so every construction rewrites the same two colors for all
    // listeners.
    SELECTED_ITEM_COLOR = AuthenticatorApp.getResourceColor(R.color.sp_yellow);
    TOUCHED_ITEM_COLOR = AuthenticatorApp.getResourceColor(R.color.sp_light_green);
  }

  @Override
  protected CoordinatorLayout getCoordinatorLayout()
  {
    // The row view's context must be an AppCompatActivity that contains R.id.coordinator_layout,
    // or the cast fails.
    return (CoordinatorLayout) ((AppCompatActivity)mOtpAccountView.getContext()).findViewById(R.id.coordinator_layout);
  }

  @Override
  protected FragmentManager getFragmentManager(View view)
  {
    return ((FragmentActivity)view.getContext()).getSupportFragmentManager();
  }
}
