/*
 * Application subclass that, while attaching its base context, calls a_2.c with the APK and data
 * directories unless a_2.b is set. On API 26 and above it also registers two high-importance
 * notification channels for push authentication. A static helper builds the OATH server address
 * for a host.
 */
package com.evlatia.authenticator.application;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Build;

import com.evlatia.otp.authenticator.R;

import java.io.File;

import a1.a_2;
import app.BaseApplication;

public class AuthenticatorApp extends BaseApplication {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // When a_2.b is false, a_2.c receives this application, the APK path, the data directory,
        // the name secondary-dexes, an empty string and true. A RuntimeException from
        // getApplicationInfo is swallowed and the call skipped; any exception from a_2.c is
        // rethrown as a RuntimeException that keeps only its message, not the cause, and so stops
        // startup.
        if (!a_2.b) {
            try {
                ApplicationInfo appInfo = null;

                try {
                    appInfo = getApplicationInfo();
                }
                catch ( RuntimeException e) {
                }

                if (appInfo != null) {
                    a_2.c(this, new File (appInfo.sourceDir), new File(appInfo.dataDir), "secondary-dexes", "", true);
                }
            }
            catch (Exception e) {
                throw new RuntimeException("MultiDex installation failed (" + e.getMessage() + ").");
            }
        }
    }

    /**
     * The host is inserted unchecked ahead of the fixed OATH server path over HTTPS; a value with
     * a port such as host:8443 keeps the port in the authority.
     */
    public static String buildOathUrl(String hostname) {
        return String.format("https://%s/AuthServer/REST/OATH/OATHServer.aspx", hostname);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // Create push authentication notification channel
            NotificationManager manager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Both channels share the same settings (high importance, red lights, badge,
                // vibration, Do Not Disturb bypass) and differ only in ID and text resources;
                // notifications must be posted with these same IDs.
                NotificationChannel pushAuthChannel = new NotificationChannel(
                    "push_authentication_channel",
                    getString(R.string.push_authentication_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                );
                pushAuthChannel.setDescription(getString(R.string.push_authentication_channel_description));

                // Configure the notification channel.
                pushAuthChannel.enableLights(true);
                pushAuthChannel.setLightColor(Color.RED);
                pushAuthChannel.setBypassDnd(true);
                pushAuthChannel.setShowBadge(true);
                pushAuthChannel.enableVibration(true);

                // Create push timed out notification channel
                NotificationChannel pushTimedOutChannel = new NotificationChannel(
                    "push_timed_out_channel",
                    getString(R.string.push_timed_out_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                );
                pushTimedOutChannel.setDescription(getString(R.string.push_timed_out_channel_description));
                pushTimedOutChannel.enableLights(true);
                pushTimedOutChannel.setLightColor(Color.RED);
                pushTimedOutChannel.setBypassDnd(true);
                pushTimedOutChannel.setShowBadge(true);
                pushTimedOutChannel.enableVibration(true);

                // Creating a channel whose ID already exists does not reset settings the user
                // changed, so this can run on every launch.
                manager.createNotificationChannel(pushAuthChannel);
                manager.createNotificationChannel(pushTimedOutChannel);
            }
        }
    }
}
