/*
 * Starts the authenticator application. After the base class's own setup, it registers two
 * high-importance notification channels, one for push authentication requests and one for
 * timed-out requests, and it supplies the preference XML to the base class. The channel IDs are
 * public constants, so notifications can be posted to the same channels that onCreate configured.
 * getRestEndpoint is a static helper that turns a server host into the push server's REST address.
 */
package com.evlatia.authenticator.push.application;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.evlatia.authenticator.R;
import com.evlatia.lib.common.app.EvlaTiaAppBase;

public class AuthenticatorApp extends EvlaTiaAppBase {

    /**
     * The system stores channels under these IDs; a notification posted with one of them takes the
     * importance, lights and vibration configured in onCreate.
     */
    public static final String PUSH_AUTHENTICATION_CHANNEL_ID = "push_authentication_channel";
    public static final String PUSH_TIMED_OUT_CHANNEL_ID = "push_timed_out_channel";

    @Override
    protected int getPreferenceResourceId() {
        return R.xml.prefs_authenticator;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Notification channels exist only from API 26 (Oreo); on older devices the whole block,
        // including the log line, is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Log.v("AuthenticatorApp", "onCreate([]): START");

            // Create notification channels...

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // getSystemService can return null; in that case no channel is created and startup
            // carries on.
            if (notificationManager != null) {

                // Create push authentication notification channel...
                // IMPORTANCE_HIGH:    A notification with high importance: shows up as a heads-up notification.

                NotificationChannel pushAuthnNotificationChannel = new NotificationChannel(PUSH_AUTHENTICATION_CHANNEL_ID,
                        getString(R.string.push_authentication_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                pushAuthnNotificationChannel.setDescription(getString(R.string.push_authentication_channel_description));
                pushAuthnNotificationChannel.enableLights(true);
                pushAuthnNotificationChannel.setLightColor(Color.RED);
                pushAuthnNotificationChannel.setBypassDnd(true);
                pushAuthnNotificationChannel.setShowBadge(true);
                pushAuthnNotificationChannel.enableVibration(true);
                // The pattern alternates wait and vibrate durations in milliseconds, starting with
                // a wait: no delay, then five 150 ms pulses separated by four 30 ms gaps, 5 × 150
                // + 4 × 30 = 870 ms in all.
                pushAuthnNotificationChannel.setVibrationPattern(new long[]{0, 150, 30, 150, 30, 150, 30, 150, 30, 150});

                // Create push timed out notification channel...

                NotificationChannel pushAuthnTimedOutNotificationChannel = new NotificationChannel(PUSH_TIMED_OUT_CHANNEL_ID,
                        getString(R.string.push_timed_out_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                final String channelDesc = getString(R.string.push_timed_out_channel_description);
                pushAuthnTimedOutNotificationChannel.setDescription(channelDesc);
                pushAuthnTimedOutNotificationChannel.enableLights(true);
                pushAuthnTimedOutNotificationChannel.setLightColor(Color.RED);
                pushAuthnTimedOutNotificationChannel.setBypassDnd(true);
                pushAuthnTimedOutNotificationChannel.setShowBadge(true);
                pushAuthnTimedOutNotificationChannel.enableVibration(true);
                // A single 500 ms buzz with no delay, which differs from the five short pulses of
                // the request channel.
                pushAuthnTimedOutNotificationChannel.setVibrationPattern(new long[]{0, 500});

                // Create each notification channel...
                // Note: 'createNotificationChannel(NotificationChannel)' won't change the
                //       importance and other notification behaviors of an existing notification
                //       channel and it won't recreate a deleted notification channel.

                notificationManager.createNotificationChannel(pushAuthnNotificationChannel);
                notificationManager.createNotificationChannel(pushAuthnTimedOutNotificationChannel);
            }
        }
    }

    /**
     * Concatenates the https scheme, the server value exactly as given and a fixed path, with no
     * validation. The server must therefore be a bare host, optionally with a port, without scheme
     * or trailing slash; a null server yields the text null in the host position.
     */
    public static String getRestEndpoint(final String server) {

        // Builds the push server REST endpoint URL for the given server host.

        StringBuilder sb = new StringBuilder();

        sb.append("https").append("://")
                .append(server)
                .append("/AuthServer/REST/PUSH/PushServer.aspx")
        ;

        return sb.toString();
    }
}
