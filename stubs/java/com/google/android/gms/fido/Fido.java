/*
 * Stand-in for Google Play services FIDO's Fido entry point (play-services-fido, not served here).
 */
package com.google.android.gms.fido;

import android.content.Context;

import com.google.android.gms.fido.u2f.U2fApiClient;

public class Fido {

    public static U2fApiClient getU2fApiClient(Context context) {
        return new U2fApiClient(context);
    }
}
