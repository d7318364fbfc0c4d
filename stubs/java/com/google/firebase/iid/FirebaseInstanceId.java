/*
 * Stand-in for Firebase instance id's FirebaseInstanceId (firebase-iid; the served version gets
 * its token only from Google's servers, out of reach here): this device's push token, made here
 * once at random and kept in the app's preferences, and made anew when the push transport renews
 * the app's registration (FirebaseInstanceIdReceiver).
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {

    private static final String PREFERENCES = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final SharedPreferences preferences;

    private FirebaseInstanceId(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId(currentApplication());
        }
        return instance;
    }

    /** The running app's Application (the real library takes it from its own start-up provider). */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application to keep the push token in.", e);
        }
    }

    /** The token for this app on this device; the same on every call until the app's data is cleared. */
    public synchronized String getToken() {
        String token = preferences.getString(KEY_TOKEN, null);
        // Unlike the library's getToken, which can give null until Google's servers have issued a
        // token, this always returns one at once, made on the device from 32 random bytes.
        return token != null ? token : newToken();
    }

    /** Replaces the token with a new one, which getToken returns from now on. */
    synchronized String newToken() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String token = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        preferences.edit().putString(KEY_TOKEN, token).apply();
        return token;
    }
}
