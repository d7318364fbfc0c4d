/*
 * Turns taps on a push request row's accept and reject buttons into service starts. Each button's
 * tag holds the request item the adapter stored, and that item's notification id picks which
 * request to act on.
 */
package com.evlatia.authenticator.push.list;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.authenticator.push.model.PushRequestItem;
import com.evlatia.authenticator.push.notification.PushRequestNotificationManager;

public class PushRequestOnClickListener implements View.OnClickListener {

  private static final String TAG = "PushReqOnClickListen";

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.push_accept_button:
        Log.d(TAG, "onClick: push_accept_button");

        // The adapter sets this tag only when it binds a request whose status is new, which is
        // also the only time the button bar is shown.
        PushRequestItem pushRequestItem = (PushRequestItem)view.getTag();

        Intent intent = PushRequestNotificationManager.getAuthenticateIntent(
            pushRequestItem.getNotificationId()
        );
        AuthenticatorApp.getContext().startService(intent);
        break;

      case R.id.push_reject_button:
        Log.d(TAG, "onClick: push_reject_button");

        pushRequestItem = (PushRequestItem)view.getTag();

        intent = PushRequestNotificationManager.getRejectIntent(
            pushRequestItem.getNotificationId()
        );
        // Reject is the last case, so it needs no break; any other view id matches neither case
        // and does nothing.
        AuthenticatorApp.getContext().startService(intent);
    }
  }
}
