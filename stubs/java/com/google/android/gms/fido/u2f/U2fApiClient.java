/*
 * Stand-in for Google Play services FIDO's U2fApiClient (play-services-fido, not served here).
 * Google's own FIDO screen is out of reach here; the sign request goes to the FIDO U2F client
 * that takes action com.evlatia.FIDO_U2F_CLIENT with the request JSON in extra
 * "fidoU2fJsonRequest".
 */
package com.google.android.gms.fido.u2f;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.gms.fido.u2f.api.common.SignRequestParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class U2fApiClient {

    private static final String ACTION_FIDO_U2F_CLIENT = "com.evlatia.FIDO_U2F_CLIENT";
    private static final String TYPE_FIDO_U2F_CLIENT = "application/fido-u2f-client+json";
    private static final String EXTRA_FIDO_U2F_JSON_REQUEST = "fidoU2fJsonRequest";

    private final Context context;

    public U2fApiClient(Context context) {
        this.context = context;
    }

    /**
     * The intent that runs the sign request. Without an app that takes the request the result has
     * no pending intent.
     */
    public Task<U2fPendingIntent> getSignIntent(SignRequestParams params) {
        Intent intent = new Intent(ACTION_FIDO_U2F_CLIENT)
                .setType(TYPE_FIDO_U2F_CLIENT)
                .putExtra(EXTRA_FIDO_U2F_JSON_REQUEST, params.toClientRequestJson());
        PendingIntent pendingIntent = null;
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            pendingIntent = PendingIntent.getActivity(context, params.getRequestId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // The task is already complete when it is returned, whereas Play services' client
        // completes it later, after its call into Play services.
        return Tasks.forResult(new U2fPendingIntent(pendingIntent));
    }
}
