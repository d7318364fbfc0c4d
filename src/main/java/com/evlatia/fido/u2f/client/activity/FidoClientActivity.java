/*
 * Hosts the FIDO client screen. It writes the settings defaults, inflates the client layout and
 * shows the app version in its text view. The back key does nothing here.
 */
package com.evlatia.fido.u2f.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.TextView;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.ui.UiUtil;

public class FidoClientActivity extends Activity {

    private static final String TAG = "U2fLockScreenActivity";

    /**
     * Left empty, so the back key never finishes this activity through the default handler.
     */
    @Override
    public void onBackPressed() {
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.v(TAG, "onCreate([savedInstanceState]): START");

        super.onCreate(savedInstanceState);

        // With readAgain false, the XML defaults are written only for keys never set, so user
        // choices survive.
        PreferenceManager.setDefaultValues(this, R.xml.pref_fido_client_settings, false);

        setContentView(R.layout.fido_client_activity);

        TextView appVersionTextView = (TextView) findViewById(R.id.app_version);

        UiUtil.setVersionNumber(FidoClientActivity.this, appVersionTextView);

    }

}
