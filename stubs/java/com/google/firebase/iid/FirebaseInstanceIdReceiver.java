/*
 * Stand-in for Firebase's FirebaseInstanceIdReceiver (firebase-iid; Google's servers are out of
 * reach here): receives a push as the broadcast com.google.android.c2dm.intent.RECEIVE, whose
 * extras are the message's data, and starts the app's service that filters
 * com.google.firebase.MESSAGING_EVENT with the same extras.
 */
package com.google.firebase.iid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

public class FirebaseInstanceIdReceiver extends BroadcastReceiver {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private static final String TAG = "FirebaseInstanceIdRcvr";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return;
        }
        Intent event = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(event, 0);
        if (service == null) {
            Log.e(TAG, "No service for " + ACTION_MESSAGING_EVENT + "; message dropped.");
            return;
        }
        event.setClassName(service.serviceInfo.packageName, service.serviceInfo.name);
        if (intent.getExtras() != null) {
            event.putExtras(intent.getExtras());
        }
        context.startService(event);
    }
}
