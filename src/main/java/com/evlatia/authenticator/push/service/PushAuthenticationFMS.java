/*
 * Turns each incoming push message into a PushRequest shown as a notification, and registers a
 * refreshed push token with every stored push account. The message's data map is converted to a
 * JSON tree and read as a PushRequest. A missing id or timeout gets a default, and the databases
 * are initialised before the notification is shown. Token updates go out as one background task
 * per account, and failures are only logged.
 */
package com.evlatia.authenticator.push.service;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.authenticator.push.model.PushAccountItem;
import com.evlatia.authenticator.push.model.PushRequest;
import com.evlatia.authenticator.push.model.StoreFcmTokenRequest;
import com.evlatia.authenticator.push.notification.PushRequestNotificationManager;
import com.evlatia.authenticator.push.task.FcmTokenTask;
import com.evlatia.fido.u2f.client.RequestCounter;

/**
 * Receives push messages and shows each as a push request notification. Each key of the message's
 * data is a PushRequest field (type, appName, authnAccount, authnReason, authnServer, appReqId or
 * authnReqId, otp, timeoutSeconds, requestId), its value the field's text. A new push token is
 * sent to the server of every push account.
 */
public class PushAuthenticationFMS extends FirebaseMessagingService {

    private static final String TAG = "PushAuthenticationFMS";
    private static final int DEFAULT_TIMEOUT_SECONDS = 30;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PushRequest pushRequest;
        try {
            Gson gson = new Gson();
            // Going through toJsonTree lets Gson convert each string value to the field's type, so
            // a number field given as text is parsed. A value that cannot be converted throws a
            // JsonParseException.
            pushRequest = gson.fromJson(gson.toJsonTree(remoteMessage.getData()), PushRequest.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "onMessageReceived: unreadable push message: " + remoteMessage.getData(), e);
            return;
        }
        // A message without these would have no id of its own and would time out at once.
        if (pushRequest.getRequestId() < 0) {
            pushRequest.setRequestId(RequestCounter.getCounter());
        }
        if (pushRequest.getTimeoutSeconds() <= 0) {
            pushRequest.setTimeoutSeconds(DEFAULT_TIMEOUT_SECONDS);
        }

        // Both helpers are set up here because the service can run without any activity having
        // started.
        PushRequestDbHelper.initInstance(getApplicationContext());
        PushTokenDbHelper.initInstance(getApplicationContext());
        new PushRequestNotificationManager().showNotification(pushRequest);
    }

    @Override
    public void onNewToken(String token) {
        PushTokenDbHelper.initInstance(getApplicationContext());
        // Each account gets its own request carrying its deviceId and provisionToken; with no
        // accounts, nothing is sent.
        for (final PushAccountItem account : PushTokenDbHelper.getPushAccountList()) {
            StoreFcmTokenRequest request = new StoreFcmTokenRequest();
            request.setToken(token);
            request.setDeviceId(account.getDeviceId());
            request.setProvisionToken(account.getProvisionToken());
            FcmTokenTask.runTask(new FcmTokenTask.FcmTokenTaskListener() {
                @Override
                public void onTaskError(String errorMessage, int errorCode) {
                    Log.e(TAG, "onNewToken: " + account.getUsername() + "@" + account.getServer()
                            + " keeps the old token: " + errorMessage + " (" + errorCode + ")");
                }
            }, request, account.getServer());
        }
    }
}
