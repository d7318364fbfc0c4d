/*
 * Stand-in for Firebase's FirebaseInstanceIdReceiver (firebase-iid; Google's servers are out of
 * reach here): receives a push as the broadcast com.google.android.c2dm.intent.RECEIVE, whose
 * extras are the message's data, and starts the app's service that filters
 * com.google.firebase.MESSAGING_EVENT with the same extras. The broadcast
 * com.google.android.c2dm.intent.REGISTRATION says that the transport renewed the app's
 * registration: the app gets a new push token, and the same service is started with action
 * com.google.firebase.messaging.NEW_TOKEN and the token in extra "token".
 */
package com.google.firebase.iid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class FirebaseInstanceIdReceiver extends BroadcastReceiver {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    private static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    private static final String TAG = "FirebaseInstanceIdRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction()) && !ACTION_REGISTRATION.equals(intent.getAction())) {
            return;
        }
        Intent event = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(event, 0);
        if (service == null) {
            Log.e(TAG, "No service for " + ACTION_MESSAGING_EVENT + "; " + intent.getAction() + " dropped.");
            return;
        }
        event.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            event.setAction(ACTION_NEW_TOKEN).putExtra("token", FirebaseInstanceId.getInstance().newToken());
        } else if (intent.getExtras() != null) {
            event.putExtras(intent.getExtras());
        }
        context.startService(event);
    }
}
