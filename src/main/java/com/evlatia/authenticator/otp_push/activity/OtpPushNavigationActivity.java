/*
 * Combined OTP and push navigation activity: it sets up the three database helpers, wires each
 * drawer entry to a fragment or the about dialog, and decides what to do with the launch intent.
 * On creation the OTP handler runs first, and the push handler runs only when the OTP one reports
 * that it handled nothing. Each handler returns true when it acted on the URI, action or extras.
 * On start, an empty content frame gets the OTP list; otherwise the action bar subtitle is set
 * from the fragment already shown.
 */
package com.evlatia.authenticator.otp_push.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.evlatia.authenticator.otp.fragment.OtaProvisionAccountActivityFragmentPush;
import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp.model.OtpAccount;
import com.evlatia.authenticator.push.activity.ManagePushAccountsActivityFragment;
import com.evlatia.authenticator.push.activity.PushRequestHistoryActivityFragment;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.fido.u2f.client.U2fClientIntent;

public class OtpPushNavigationActivity extends AuthenticatorNavigationActivity
{
    private static final String TAG = "OtpPushNavActivity";

    @Override
    protected int getNavigationContentView()
    {
        return R.layout.push_activity_authenticator_navigation;
    }

    @Override
    protected void initDbHelpers()
    {
        // All three helpers are set up because the drawer reaches the OTP, push history and push
        // account screens, which read through these static helpers.
        OtpAccountDbHelper.initInstance(getApplicationContext());
        PushRequestDbHelper.initInstance(getApplicationContext());
        PushTokenDbHelper.initInstance(getApplicationContext());
    }

    @Override
    protected void initNavgation()
    {
        // Each drawer entry swaps the content fragment and then closes the drawer; the about entry
        // shows a dialog instead of a fragment.
        findViewById(R.id.nav_otp).setOnClickListener(view ->
        {
            loadFragmentClass(OtpAuthenticatorFragment.class);
            closeNavigationDrawer();
        });

        findViewById(R.id.nav_cloud_download).setOnClickListener(view ->
        {
            loadFragmentClass(OtaProvisionAccountActivityFragmentPush.class);
            closeNavigationDrawer();
        });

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
        // Input consumed as OTP stops the push checks, so an otpauth link never also triggers the
        // U2F or error-message handling for that launch.
        if(!onCreateOtpPostProcessing(uri))
        {
            onCreatePushPostProcessing(uri);
        }
    }

    /**
     * Handles three kinds of OTP input from the launch. An otpauth URI asks before saving the
     * parsed account, and an OTA provisioning URI goes to addFromOtaProvisionUri. With no URI, an
     * "otpauthUrl" extra is added directly. Returns true when one of these matched.
     */
    protected boolean onCreateOtpPostProcessing(Uri uri)
    {
        boolean processed = false;

        if (uri != null)
        {
            if (uri.getScheme().equalsIgnoreCase("otpauth"))
            {
                final OtpAccount otpAccount = getOtpAccountFromUri(uri);

                // The input is marked handled even when parsing yields null, so an unparseable
                // otpauth link skips push processing and shows no dialog.
                processed = true;
                if(otpAccount != null)
                {
                    // Nothing is saved until the user confirms; the account name and issuer fill
                    // the two placeholders of the save_otp_acount string.
                    new AlertDialog.Builder(this)
                            .setTitle("Save Account?")
                            .setMessage(String.format(getString(R.string.save_otp_acount), otpAccount.getAccount(),
                                    otpAccount.getIssuer()))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    saveOtpAccount(otpAccount);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    //do nothing
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
            else if(!uri.getPathSegments().isEmpty() && uri.getPathSegments().get(0).contains("-ota-provision"))
            {
                processed = true;
                addFromOtaProvisionUri(uri);
            }
        }
        else
        {
            // Without a URI, an OTP URL can arrive as a string extra; null and empty values are
            // both ignored.
            final String otpAuthUrl = getIntent().getStringExtra("otpauthUrl");
            if ((otpAuthUrl != null) && (!otpAuthUrl.isEmpty()))
            {
                processed = true;
                addOtpAccount(otpAuthUrl);
            }
        }

        return processed;
    }

    /**
     * Handles push-related launch input. The nav_push_request action opens push history, an OTA
     * provisioning URI is added, a SignRequestParams extra starts a U2F sign flow, and an
     * error-message extra is shown in a dialog. The checks are independent, so one launch can
     * trigger several; returns true if any fired.
     */
    protected boolean onCreatePushPostProcessing(Uri uri)
    {
        boolean processed = false;

        // Check intent for push request notification actions
        String action = getIntent().getAction();
        if (action != null)
        {
            Log.d(TAG, "onCreate: action: " + action);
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
                    // getSignIntent is asynchronous. The sign UI is launched only from the success
                    // listener, and only when the result carries a pending intent, so a failed
                    // task or an empty result launches nothing.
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
                                    // The outcome of the sign screen comes back to this activity
                                    // under REQUEST_CODE_SIGN.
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

                // Checked even when a sign request was present, so a single intent can start the
                // U2F flow and also show this dialog.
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
        // An empty content frame means nothing is shown yet, so the OTP list becomes the default
        // screen; otherwise the subtitle is restored for the fragment already displayed.
        if (supportFragmentManager.findFragmentById(R.id.flContent) == null)
        {
            loadFragmentClass(OtpAuthenticatorFragment.class);
        }
        else if (getSupportActionBar() != null)
        {
            // Tags are compared with fragment class names, so a subtitle is set only for push
            // history and push account management; any other fragment keeps the current subtitle.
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
