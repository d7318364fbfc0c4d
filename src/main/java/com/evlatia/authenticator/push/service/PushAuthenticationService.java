/*
 * Handles an accept or reject answer on the IntentService worker thread, so the network post runs
 * synchronously here. It takes the pending request from the notification manager by notification
 * id and builds the tap-auth response with the current push token. It then picks the server and
 * posts the response. On success it records the new status; on failure it opens the navigation
 * activity with the error.
 */
package com.evlatia.authenticator.push.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.evlatia.authenticator.common.activity.AuthenticatorNavigationActivity;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.authenticator.push.model.PushRequest;
import com.evlatia.authenticator.push.model.PushRequestItem;
import com.evlatia.authenticator.push.model.TapAuthResponse;
import com.evlatia.authenticator.push.notification.NotificationTask;
import com.evlatia.authenticator.push.notification.PushRequestNotificationManager;
import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.lib.common.server.JsonHttpPost;

import java.io.IOException;

/**
 * Sends the user's answer to a tap-authentication push. Started by the notification's Authenticate
 * and Cancel actions and by the history's accept and reject buttons, with action
 * "authenticate_request&lt;id&gt;" or "authenticate_reject&lt;id&gt;" and int extra "notification_id".
 * The request's notification is removed; on success its history status becomes Accepted or
 * Rejected, on failure the navigation activity shows the error.
 */
public class PushAuthenticationService extends IntentService {

    private static final String TAG = "PushAuthnService";

    private static final String ACTION_AUTHENTICATE = "authenticate_request";
    private static final String ACTION_REJECT = "authenticate_reject";

    public PushAuthenticationService() {
        super("PushAuthenticationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        // startsWith is used because the id follows the prefix; any other action is ignored.
        if (action == null || !(action.startsWith(ACTION_AUTHENTICATE) || action.startsWith(ACTION_REJECT))) {
            return;
        }
        boolean accepted = action.startsWith(ACTION_AUTHENTICATE);

        PushRequestDbHelper.initInstance(getApplicationContext());
        PushTokenDbHelper.initInstance(getApplicationContext());

        // A missing extra reads as 0.
        NotificationTask notificationTask = new PushRequestNotificationManager().cancelNotification(intent.getIntExtra("notification_id", 0));
        if (notificationTask == null) {
            // Timed out or from an earlier run of the process: there is no request left to answer.
            Log.w(TAG, "onHandleIntent: no push request for " + action);
            return;
        }
        PushRequest pushRequest = notificationTask.getPushRequest();

        // getToken returns null if no token has been issued yet, and null is then sent as is.
        String token = FirebaseInstanceId.getInstance().getToken();
        // Both answers name the request by its appReqId, the same key the status update uses
        // below.
        TapAuthResponse tapAuthResponse = accepted ? TapAuthResponse.Accepted(pushRequest.getAppReqId(), token)
                : TapAuthResponse.Rejected(pushRequest.getAppReqId(), token);

        // The push account provisioned for this user names the server; the request's own server
        // is used when there is none.
        String server = PushTokenDbHelper.getPushServerUrl(pushRequest.getAuthnAccount());
        if (server == null) {
            server = pushRequest.getAuthnServer();
        }

        String errorMessage = null;
        try {
            // getRestEndpoint turns the server host into the endpoint URL. A null reply, a nonzero
            // errorCode or an IOException each set errorMessage.
            EvlaTiaServerResponse response = JsonHttpPost.postJson(AuthenticatorApp.getRestEndpoint(server), tapAuthResponse, EvlaTiaServerResponse.class);
            if (response == null) {
                errorMessage = "Unable to obtain response from server.";
            } else if (response.getErrorCode() != 0) {
                errorMessage = response.getErrorMessage();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An exception without a message falls back to the generic text, so errorMessage is
            // never null on this path.
            errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "Unable to obtain response from server.";
        }

        // Only a success updates the history; on failure the stored status is left unchanged.
        if (errorMessage == null) {
            PushRequestDbHelper.updateStatus(pushRequest.getAppReqId(),
                    accepted ? PushRequestItem.STATUS_ACCEPTED : PushRequestItem.STATUS_REJECTED);
        } else {
            // FLAG_ACTIVITY_NEW_TASK is needed because a service has no activity task to start
            // into.
            startActivity(new Intent(this, OtpPushNavigationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(AuthenticatorNavigationActivity.EXTRA_AUTHENTICATOR_ERROR_MESSAGE, errorMessage));
        }
    }
}
