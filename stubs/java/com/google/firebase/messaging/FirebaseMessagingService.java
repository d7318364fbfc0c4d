/*
 * Stand-in for Firebase messaging's FirebaseMessagingService (firebase-messaging, not served
 * here): takes the MESSAGING_EVENT intent that FirebaseInstanceIdReceiver starts it with and
 * calls onMessageReceived on a thread of its own, then stops itself; likewise onNewToken for a
 * NEW_TOKEN intent.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {

    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean newToken = intent != null && ACTION_NEW_TOKEN.equals(intent.getAction());
        if (intent == null || !(newToken || ACTION_MESSAGING_EVENT.equals(intent.getAction()))) {
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        RemoteMessage message = new RemoteMessage(intent.getExtras());
        String token = intent.getStringExtra("token");
        executor.execute(() -> {
            try {
                if (newToken) {
                    onNewToken(token);
                } else {
                    onMessageReceived(message);
                }
            } finally {
                stopSelfResult(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** The app's push token has changed to token; the servers that send it pushes need the new one. */
    public void onNewToken(String token) {
    }
}
