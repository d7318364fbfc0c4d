/*
 * Sets the activity's layout and makes its toolbar the action bar with the Up arrow shown, so Up
 * leads back to the parent activity.
 */
package com.evlatia.authenticator.otp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.evlatia.authenticator.R;

/**
 * Hosts the download form (OtaProvisionAccountActivityFragment). Its parent in the manifest is
 * OtpAuthenticatorActivity, which the form restarts with the downloaded otpauth URL.
 */
public class OtaProvisionAccountActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_provision_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, and this check avoids a crash in that case.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

}
