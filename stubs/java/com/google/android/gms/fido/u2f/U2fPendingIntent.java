/*
 * Stand-in for Google Play services FIDO's U2fPendingIntent (play-services-fido, not served here):
 * the intent that opens the screen which runs a U2F request against a security key.
 */
package com.google.android.gms.fido.u2f;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/**
 * This stub makes U2fPendingIntent a class, where Play services declares it as an interface.
 */
public class U2fPendingIntent {

    private final PendingIntent pendingIntent;

    U2fPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    /** False when no installed app can run the request. */
    public boolean hasPendingIntent() {
        return pendingIntent != null;
    }

    /** Starts the request's screen; its result comes to the activity's onActivityResult with requestCode. */
    public void launchPendingIntent(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (pendingIntent == null) {
            throw new IllegalStateException("No pending intent to launch.");
        }
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, null, 0, 0, 0);
    }
}
