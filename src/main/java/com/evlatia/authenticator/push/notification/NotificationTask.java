/*
 * Drives one push request's notification from posting to timeout. The constructor does all the
 * setup: it takes a new id from a static counter, replaces a null reason with "", writes a history
 * row, posts either an OTP notification or one with Cancel and Authenticate buttons, and schedules
 * itself on a shared single-thread scheduler. When run fires after the request's timeout, it
 * replaces the notification under the same id with a timed-out notice and marks the history row
 * Timed Out by appReqId. stop cancels the scheduled run; PushRequestNotificationManager calls it
 * when the user acts on the notification before the timeout.
 */
package com.evlatia.authenticator.push.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.Log;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.model.PushRequest;
import com.evlatia.authenticator.push.model.PushRequestItem;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Shows a push request notification and replaces it with a timeout notification once the request times out.
 */
public class NotificationTask implements Runnable {
    private static final String TAG = "NotificationTask";

    /**
     * Every task shares this single thread, so timeouts from concurrent requests run one after
     * another, never in parallel.
     */
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(1);
    // The Object synchronization for our static int to track-n-assign notification #'s.
    private static final Object NOTIFICATION_ID_LOCK = new Object();
    /**
     * Shared by all instances and guarded by NOTIFICATION_ID_LOCK. PushRequestNotificationManager
     * ignores ids of 0 or below, so real ids must start at 1.
     */
    private static int mPushRequestNotificationId = 0;
    private final NotificationManager mNotificationManager;

    private final PushRequest mPushRequest;
    private int mRemainingSeconds;
    /**
     * setFuture and stop are both synchronized on this task, since the constructing thread and
     * callers of stop can reach this field from different threads.
     */
    private ScheduledFuture<?> mFuture = null;
    private final int mNotificationId;

    /**
     * PushRequestNotificationManager.showNotification calls this and registers the task only after
     * it returns. By then the notification is already posted and the timeout already scheduled.
     */
    NotificationTask(PushRequest pushRequest) {
        Log.v(TAG, "NotificationTask([jsonPushRequest, timeoutSeconds]): START");

        // Assign the next notification ID.
        synchronized (NOTIFICATION_ID_LOCK) {
            // Pre-incrementing makes the first id 1. The lock stops two tasks built at the same
            // time from getting the same id.
            mNotificationId = ++mPushRequestNotificationId;
        }

        mPushRequest = pushRequest;
        mRemainingSeconds = mPushRequest.getTimeoutSeconds();
        String authReason = mPushRequest.getAuthnReason();
        // String.format would render a null reason as the text "null". Writing "" back onto the
        // request itself also makes the history row store "".
        if (authReason == null) {
            authReason = "";
            mPushRequest.setAuthnReason(authReason);
        }
        // The application context is used here, so the manager service does not depend on any
        // Activity's lifetime.
        Context context = AuthenticatorApp.getContext();
        // Get an instance of the NotificationManager service.
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // An OTP push is keyed by its OTP: set before the history row is written, so the timeout
        // status update finds the row by that value.
        if (mPushRequest.getOtp() != null) {
            mPushRequest.setAppReqId(mPushRequest.getOtp());
        }
        // Save this push request in the history database.
        PushRequestDbHelper.addPushRequest(new PushRequestItem(mPushRequest, mNotificationId));

        // An OTP being present is the only thing that picks the layout. run uses the same test to
        // pick the matching timeout notice.
        if (mPushRequest.getOtp() == null) {
            createTapAuthNotification(context);
        } else {
            createOtpNotification(context);
        }
    }

    /**
     * Create/Display OTP Push Notification.
     * @param context Context.
     */
    private void createOtpNotification(Context context) {
        // Build the intent for notification's content intent:
        Intent appIntent = new Intent(context, OtpPushNavigationActivity.class);
        // Uses the same action as the tap-auth content intent, so both notification kinds open
        // OtpPushNavigationActivity the same way.
        appIntent.setAction("nav_push_request");
        // Every notification shares this action and request code 0. FLAG_UPDATE_CURRENT keeps the
        // content intent of any earlier notification still shown.
        PendingIntent appPendingIntent =
                PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String titleText = context.getString(R.string.otp_text);
        // Arguments are passed as OTP, account, app name, in that order. The resource's
        // placeholders must expect them in that order.
        titleText = String
                .format(titleText, mPushRequest.getOtp(), mPushRequest.getAuthnAccount(), mPushRequest.getAppName());

        String notificationText = context.getString(R.string.otp_big_text);
        // Same argument order as the title, with the reason added as the fourth argument.
        notificationText = String.format(notificationText,
                mPushRequest.getOtp(), mPushRequest.getAuthnAccount(), mPushRequest.getAppName(), mPushRequest.getAuthnReason());

        // Priority and defaults take effect before Android O. From O on, the channel's settings
        // decide how the notification alerts.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_small_fido_authn)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(titleText)
                .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(appPendingIntent)
                .setDefaults(Notification.DEFAULT_ALL);

        // Notification channels only exist from API 26. Without a channel id, a notification
        // posted on those versions is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AuthenticatorApp.PUSH_AUTHENTICATION_CHANNEL_ID);
        }
        // Icon.createWithResource needs API 23, so older versions get no large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setLargeIcon(Icon.createWithResource(context, R.drawable.evlatia_72x72_icon));
        }
        // Show the push notification.
        mNotificationManager.notify(mNotificationId, builder.build());

        // Schedule the timeout task to run after the request's timeoutSeconds.
        setFuture(EXECUTOR.schedule(this, mPushRequest.getTimeoutSeconds(), TimeUnit.SECONDS));
    }

    /**
     * Create/Display Tap-Authentication Push Notification.
     * @param context Context.
     */
    private void createTapAuthNotification(Context context) {
        // Reused to hold the reject intent and then the authenticate intent.
        Intent intent;
        // Build the intent for notification's content intent:
        Intent appIntent = new Intent(context, OtpPushNavigationActivity.class);
        appIntent.setAction("nav_push_request");
        // Uses the same action and request code as createOtpNotification, so both kinds of
        // notification resolve to the same content PendingIntent.
        PendingIntent appPendingIntent =
                PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build PendingIntent for notification ActionReject button.
        intent = PushRequestNotificationManager.getRejectIntent(mNotificationId);
        // Both button PendingIntents use request code 0, but each action includes the notification
        // id, so every notification gets its own pair. FLAG_CANCEL_CURRENT replaces any earlier
        // PendingIntent with the same action.
        PendingIntent rejectPendingIntent =
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Build PendingIntent for notification ActionAuthenticate button.
        intent = PushRequestNotificationManager.getAuthenticateIntent(mNotificationId);
        // The action prefix differs from the reject intent's, so these two never match each other.
        PendingIntent authenticatePendingIntent =
                PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        String titleText = context.getString(R.string.authenticate_text);
        // Arguments are account then app name; this title has no OTP.
        titleText = String.format(titleText, mPushRequest.getAuthnAccount(), mPushRequest.getAppName());

        String notificationText = context.getString(R.string.authenticate_big_text);
        // Arguments are account, app name and reason, in that order.
        notificationText = String.format(notificationText,
                mPushRequest.getAuthnAccount(), mPushRequest.getAppName(), mPushRequest.getAuthnReason());

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_small_fido_authn)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(titleText)
                .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(appPendingIntent)
                .setDefaults(Notification.DEFAULT_ALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AuthenticatorApp.PUSH_AUTHENTICATION_CHANNEL_ID);
        }
        // From API 23, actions are built with Icon objects. Older versions use the deprecated
        // resource-id form of addAction with platform drawables.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setLargeIcon(Icon.createWithResource(context, R.drawable.evlatia_72x72_icon))
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(context, R.drawable.ic_cancel_black_24dp),
                            context.getString(android.R.string.cancel),
                            rejectPendingIntent).build())
                    .addAction(new Notification.Action.Builder(
                            Icon.createWithResource(context, R.drawable.ic_check_black_24dp),
                            context.getString(R.string.notification_authenticate),
                            authenticatePendingIntent).build());
        } else {
            //noinspection deprecation
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, context.getString(android.R.string.cancel), rejectPendingIntent)
                    .addAction(android.R.drawable.ic_menu_add, context.getString(R.string.notification_authenticate), authenticatePendingIntent);
        }
        // Show the push notification.
        mNotificationManager.notify(mNotificationId, builder.build());

        // Set the future's timeoutTask to take place after the timeoutSeconds (here to wait for user to do something).
        setFuture(EXECUTOR.schedule(this, mPushRequest.getTimeoutSeconds(), TimeUnit.SECONDS));
    }

    /**
     * The key under which the manager stores this task. It is also the id passed to notify and
     * embedded in both button intents.
     */
    int getNotificationId() {
        return mNotificationId;
    }

    /**
     * Returns the live request, including the constructor's changes: a null reason replaced by "",
     * and appReqId set to the OTP for OTP pushes.
     */
    public PushRequest getPushRequest() {
        return mPushRequest;
    }

    /**
     * Returns the timeout captured from the request at construction.
     */
    public int getRemainingSeconds() {
        return mRemainingSeconds;
    }

    /**
     * Receives the handle returned by EXECUTOR.schedule. Synchronized with stop so the handle is
     * written and read under the same lock.
     */
    synchronized void setFuture(ScheduledFuture<?> future) {
        mFuture = future;
    }

    /**
     * With no future assigned yet this does nothing. Calling it again on a future that is already
     * cancelled or completed has no further effect.
     */
    synchronized void stop() {
        if (mFuture != null) {
            // Passing true allows the scheduler thread to be interrupted if run is already in
            // progress.
            mFuture.cancel(true);
        }
    }

    /**
     * Runs on the shared scheduler thread once the timeout elapses, unless stop cancelled it
     * first. The map entry in PushRequestNotificationManager is not removed here.
     */
    @Override
    public void run() {
        Context context = AuthenticatorApp.getContext();
        // Uses the same OTP test as the constructor, so the timeout notice matches the
        // notification it replaces.
        if (mPushRequest.getOtp() == null) {
            createTapAuthTimeoutNotification(context);
        } else {
            createOtpTimeoutNotification(context);
        }
    }

    /**
     * Create/Display Tap-Authentication Timeout Notification.
     * @param context Application Context.
     */
    private void createTapAuthTimeoutNotification(Context context) {
        // Create title and message notification strings.
        String titleText = context.getString(R.string.authenticate_timeout_text);
        // Arguments are account then app name.
        titleText = String.format(titleText, mPushRequest.getAuthnAccount(), mPushRequest.getAppName());
        String notificationText = context.getString(R.string.authenticate_timeout_big_text);
        // The timeout notice has no content intent and no actions. Posted under the same id, it
        // replaces the request notification and removes its buttons.
        notificationText = String.format(notificationText, mPushRequest.getAuthnAccount(), mPushRequest.getAppName());

        // Create the timeout notification builder.
        Notification.Builder builderTimeout = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_notification_clear_all)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(titleText)
                .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Timed-out notices go to their own channel, separate from the request channel.
            builderTimeout.setChannelId(AuthenticatorApp.PUSH_TIMED_OUT_CHANNEL_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builderTimeout.setLargeIcon(Icon.createWithResource(context, R.drawable.evlatia_72x72_icon));
        }
        // Show the timed-out notification.
        mNotificationManager.notify(mNotificationId, builderTimeout.build());
        // Stop the running future/task and update the push request status.
        stop();
        // The row is found by appReqId. For tap-auth this is whatever appReqId the request arrived
        // with; for OTP it is the OTP the constructor copied in.
        PushRequestDbHelper.updateStatus(mPushRequest.getAppReqId(), PushRequestItem.STATUS_TIMED_OUT);

    }

    /**
     * Create/Display One-Time Password (OTP) Timeout Notification.
     * @param context Application Context.
     */
    private void createOtpTimeoutNotification(Context context) {
        // Create title and message notification strings.
        String titleText = context.getString(R.string.otp_timeout_text);
        // The timeout title uses account and app name, but not the OTP.
        titleText = String.format(titleText, mPushRequest.getAuthnAccount(), mPushRequest.getAppName());
        String notificationText = context.getString(R.string.otp_timeout_big_text);
        // Arguments are account, app name and reason.
        notificationText = String.format(notificationText,
                mPushRequest.getAuthnAccount(), mPushRequest.getAppName(), mPushRequest.getAuthnReason());

        // Create the timeout notification builder.
        Notification.Builder builderTimeout = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_notification_clear_all)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(titleText)
                .setStyle(new Notification.BigTextStyle().bigText(notificationText))
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builderTimeout.setChannelId(AuthenticatorApp.PUSH_TIMED_OUT_CHANNEL_ID);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builderTimeout.setLargeIcon(Icon.createWithResource(context, R.drawable.evlatia_72x72_icon));
        }
        // Show the timed-out notification.
        mNotificationManager.notify(mNotificationId, builderTimeout.build());
        // Stop the running future/task and update the push request status.
        stop();
        // The same status update as the tap-auth path, keyed by the OTP copied into appReqId.
        PushRequestDbHelper.updateStatus(mPushRequest.getAppReqId(), PushRequestItem.STATUS_TIMED_OUT);
    }
}
