/*
 * Keeps a process-wide map from notification id to its live NotificationTask, so later actions can
 * find or cancel a request by the id carried in an intent. showNotification builds a task, which
 * posts the notification and schedules its timeout, and then registers it. cancelNotification
 * removes the task, stops its timer and clears the notification. getPushRequest only looks a task
 * up. The two static builders produce the service intents for the notification buttons, each
 * tagged with the notification id.
 */
package com.evlatia.authenticator.push.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.authenticator.push.model.PushRequest;
import com.evlatia.authenticator.push.service.PushAuthenticationService;

public class PushRequestNotificationManager {

    private static final String TAG = "PushReqNotificationMgr";

    /**
     * Static, so every manager instance shares one map, and every access synchronizes on the map
     * itself. In the code here, only cancelNotification removes entries; a timeout leaves its task
     * in the map.
     */
    private static final SparseArray<NotificationTask> ACTIVE_NOTIFICATION_MAP = new SparseArray<>();

    public void showNotification(PushRequest pushRequest) {

        NotificationTask notificationTask = new NotificationTask(pushRequest);
        synchronized (ACTIVE_NOTIFICATION_MAP) {
            ACTIVE_NOTIFICATION_MAP.put(notificationTask.getNotificationId(), notificationTask);
        }
        Log.d(TAG, "showNotification: added notificationId: " + notificationTask.getNotificationId());

    }

    /**
     * Ids of 0 or below are skipped entirely, since task ids start at 1. Returns the removed task,
     * or null if none was registered. For a positive id, the system notification is cancelled
     * either way.
     */
    public NotificationTask cancelNotification(int notificationId) {
        Log.v(TAG, "cancelNotification([notificationManager, intent]): START: notificationId: " + notificationId);
        NotificationTask notificationTask = null;
        if (notificationId > 0) {
            synchronized (ACTIVE_NOTIFICATION_MAP) {
                notificationTask = ACTIVE_NOTIFICATION_MAP.get(notificationId);
                ACTIVE_NOTIFICATION_MAP.delete(notificationId);
            }
            if (null != notificationTask) {
                // stop is called outside the map lock, so cancelling the timer never holds up
                // other lookups.
                notificationTask.stop();
            }
            Context context = AuthenticatorApp.getContext();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);

            // Closes the notification shade after the user acts.
            context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        return notificationTask;
    }

    /**
     * Returns null for an id of 0 or below, or for an id no longer in the map, such as one already
     * removed by cancelNotification.
     */
    public PushRequest getPushRequest(int notificationId) {
        PushRequest pushRequest = null;
        if (notificationId > 0) {
            NotificationTask notificationTask;
            synchronized (ACTIVE_NOTIFICATION_MAP) {
                notificationTask = ACTIVE_NOTIFICATION_MAP.get(notificationId);
            }
            if (notificationTask != null) {
                pushRequest = notificationTask.getPushRequest();
            }
        }
        return pushRequest;
    }

    @NonNull
    public static Intent getRejectIntent(int notificationTaskId) {
        Context context = AuthenticatorApp.getContext();
        Intent intent = new Intent(context, PushAuthenticationService.class);
        // The id goes into the action because PendingIntent matching ignores extras; this keeps
        // each notification's reject intent distinct. Example: id 3 gives the action
        // authenticate_reject3.
        intent.setAction("authenticate_reject" + notificationTaskId);
        intent.putExtra("notification_id", notificationTaskId);
        return intent;
    }

    @NonNull
    public static Intent getAuthenticateIntent(int notificationTaskId) {
        Intent intent = new Intent(AuthenticatorApp.getContext(), PushAuthenticationService.class);
        // Uses the same scheme as the reject intent with a different prefix; for example, id 3
        // gives authenticate_request3.
        intent.setAction("authenticate_request" + notificationTaskId);
        intent.putExtra("notification_id", notificationTaskId);
        return intent;
    }
}
