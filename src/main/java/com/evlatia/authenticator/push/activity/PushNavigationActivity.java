/*
 * Push-only navigation activity: it sets up the database helpers, wires the four drawer entries,
 * and on creation runs only the push handler on the launch intent. The handler checks four inputs
 * independently: the notification action, an OTA provisioning URI, a U2F sign request extra and an
 * error-message extra. On start, an empty content frame gets push history; otherwise the action
 * bar subtitle is set from the tag of the fragment already shown.
 */
package com.evlatia.authenticator.push.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.u2f.U2fApiClient;
import com.google.android.gms.fido.u2f.U2fPendingIntent;
import com.google.android.gms.fido.u2f.api.common.SignRequestParams;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.activity.AuthenticatorNavigationActivity;
import com.evlatia.authenticator.common.fragment.OtpPushQrCodeScannerFragment;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.fido.u2f.client.U2fClientIntent;

/**
 * Push-only variant of the navigation activity. It has no OTP or OTA drawer entries, and push
 * history is its default screen.
 */
public class PushNavigationActivity extends AuthenticatorNavigationActivity
{
    private static final String TAG = "PushNavActivity";

    @Override
    protected void initDbHelpers()
    {
        // The OTP account helper too: OTP and OTA provisioning links save OTP accounts here.
        OtpAccountDbHelper.initInstance(getApplicationContext());
        PushRequestDbHelper.initInstance(getApplicationContext());
        PushTokenDbHelper.initInstance(getApplicationContext());
    }

    @Override
    protected int getNavigationContentView()
    {
        return R.layout.push_activity_authenticator_navigation;
    }

    /**
     * Only push history, push account management, QR scanning and about are wired, and each entry
     * closes the drawer after acting.
     */
    @Override
    protected void initNavgation()
    {

        findViewById(R.id.nav_push).setOnClickListener(view ->
        {
            loadFragmentClass(PushRequestHistoryActivityFragment.class);
            closeNavigationDrawer();
        });

        findViewById(R.id.nav_manage_push_accounts).setOnClickListener(view ->
        {
            loadFragmentClass(ManagePushAccountsActivityFragment.class);
            closeNavigationDrawer();
        });

        findViewById(R.id.nav_scan_qr_code).setOnClickListener(view ->
        {
            loadFragmentClass(OtpPushQrCodeScannerFragment.class);
            closeNavigationDrawer();
        });

        findViewById(R.id.nav_about).setOnClickListener(view ->
        {
            displayAboutDialog();
            closeNavigationDrawer();
        });
    }

    @Override
    protected void onCreatePostProcessing(Uri uri)
    {
        // Without an OTP stage, otpauth URIs and the otpauthUrl extra get no handling here; among
        // URIs, only OTA provisioning ones are acted on.
        onCreatePushPostProcessing(uri);
    }

    /**
     * Returns true when any of the four checks acted. The checks do not stop each other, so one
     * intent can, for instance, open push history and also show an error dialog.
     */
    protected boolean onCreatePushPostProcessing(Uri uri)
    {
        boolean processed = false;

        // Check intent for push request notification actions
        String action = getIntent().getAction();
        if (action != null)
        {
            Log.d(TAG, "onCreate: action: " + action);
            // The action is compared exactly, case included, against nav_push_request.
            if ("nav_push_request".equals(action))
            {
                processed = true;
                loadFragmentClass(PushRequestHistoryActivityFragment.class);
            }
        }

        if (getIntent() != null)
        {
            if (uri != null)
            {
                Log.d(TAG, "onCreate: uri: " + uri);
                // The first path segment must contain -ota-provision: /demo-ota-provision/abc
                // passes and /provision/abc does not. The isEmpty test keeps get(0) from failing
                // on an empty path.
                if(!uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).contains("-ota-provision"))
                {
                    processed = true;
                    addFromOtaProvisionUri(uri);
                }
            }

            if (getIntent().getExtras() != null)
            {
                SignRequestParams signRequestParams = getIntent().getExtras().getParcelable(EXTRA_SIGN_REQUEST_PARAMS);
                if (signRequestParams != null)
                {
                    processed = true;
                    U2fApiClient u2fApiClient = Fido.getU2fApiClient(getApplicationContext());
                    // The sign intent is produced asynchronously. Only a successful result that
                    // carries a pending intent starts the sign screen, whose result returns under
                    // REQUEST_CODE_SIGN.
                    Task<U2fPendingIntent> result = u2fApiClient.getSignIntent(signRequestParams);
                    final Activity activity = this;
                    result.addOnSuccessListener(new OnSuccessListener<U2fPendingIntent>()
                    {
                        @Override
                        public void onSuccess(U2fPendingIntent u2fPendingIntent)
                        {
                            if (u2fPendingIntent.hasPendingIntent())
                            {
                                try
                                {
                                    u2fPendingIntent.launchPendingIntent(activity, U2fClientIntent.REQUEST_CODE_SIGN);
                                }
                                catch (IntentSender.SendIntentException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }

                // Independent of the sign request, so an intent carrying both starts the U2F flow
                // and also shows this dialog.
                String errorMessage = getIntent().getStringExtra(EXTRA_AUTHENTICATOR_ERROR_MESSAGE);
                if (errorMessage != null)
                {
                    processed = true;
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.app_name)
                            .setMessage(errorMessage)
                            .setIcon(R.drawable.ic_warning_black_36dp)
                            .create()
                            .show();
                }
            }
        }

        Log.d(TAG, "onCreate: FirebaseInstanceId.getInstance().getToken()): " + FirebaseInstanceId.getInstance().getToken());
        return processed;
    }

    @Override
    protected void onStartProcessing(FragmentManager supportFragmentManager)
    {
        // With no fragment in flContent yet, push history is shown by default.
        if (supportFragmentManager.findFragmentById(R.id.flContent) == null)
        {
            loadFragmentClass(PushRequestHistoryActivityFragment.class);
        }
        else
        {
            // Fragments are matched by tag against the class name, so only push history and
            // account management get a subtitle.
            if (supportFragmentManager.findFragmentById(R.id.flContent).getTag().
                    equals(PushRequestHistoryActivityFragment.class.getName()))
            {
                getSupportActionBar().setSubtitle(R.string.activity_subtitle);
            }
            else if (supportFragmentManager.findFragmentById(R.id.flContent).getTag().
                    equals(ManagePushAccountsActivityFragment.class.getName()))
            {
                getSupportActionBar().setSubtitle(R.string.manage_accounts_label);
            }
        }
    }
}
