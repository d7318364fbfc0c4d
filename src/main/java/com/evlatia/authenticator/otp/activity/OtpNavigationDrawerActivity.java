/*
 * Plugs OTP account handling into AuthenticatorNavigationActivity through its hooks: database
 * setup, the content layout, drawer item wiring, URI handling after creation, and the default
 * fragment on start. A launch URI or an otpauthUrl extra is parsed with getOtpAccountFromUri and
 * saved only after confirmation, while provisioning URIs go to addFromOtaProvisionUri. Those
 * methods, loadFragmentClass and closeNavigationDrawer are inherited rather than defined here.
 */
package com.evlatia.authenticator.otp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v4.app.FragmentManager;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.activity.AuthenticatorNavigationActivity;
import com.evlatia.authenticator.common.fragment.OtpPushQrCodeScannerFragment;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp.fragment.OtaProvisionAccountActivityFragmentPush;
import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp.model.OtpAccount;

public class OtpNavigationDrawerActivity extends AuthenticatorNavigationActivity {


    @Override
    protected void initDbHelpers() {
        OtpAccountDbHelper.initInstance(getApplicationContext());
    }

    @Override
    protected int getNavigationContentView() {
        return R.layout.push_activity_authenticator_navigation;
    }

    @Override
    protected void initNavgation() {
        // Each drawer item loads its fragment first and then closes the drawer.
        findViewById(R.id.nav_otp).setOnClickListener( view -> {
            loadFragmentClass(OtpAuthenticatorFragment.class);
            closeNavigationDrawer();
        });

        findViewById(R.id.nav_scan_qr_code).setOnClickListener( view -> {
            loadFragmentClass(OtpPushQrCodeScannerFragment.class);
            closeNavigationDrawer();
        });

        findViewById(R.id.nav_cloud_download).setOnClickListener( view -> {
            loadFragmentClass(OtaProvisionAccountActivityFragmentPush.class);
            closeNavigationDrawer();
        });

    }

    @Override
    protected  void onCreatePostProcessing(Uri fromUri){
        // The boolean result is ignored here.
        onCreateOtpPostProcessing(fromUri);
    }

    protected boolean onCreateOtpPostProcessing(Uri data) {
        boolean processed = false;

        // Handle an otpauth or provisioning uri, or an otpauth url extra
        if (data != null) {
            // An otpauth scheme is handled here whatever its host or path; a failed parse still
            // counts as processed.
            if(data.getScheme().equalsIgnoreCase("otpauth")){
                processed = true;
                final OtpAccount otpAccount = getOtpAccountFromUri(data);

                if (otpAccount != null) {
                    confirmSaveOtpAccount(otpAccount);
                }
            } else if(!data.getPathSegments().isEmpty() && data.getPathSegments().get(0).contains("-ota-provision")){
                // Any first segment that contains -ota-provision matches, for example
                // oath-ota-provision. The URI itself is passed on.
                processed = true;
                addFromOtaProvisionUri(data);
            }
        } else {
            // The extra is read only when no data URI was given; null or empty values leave
            // processed false.
            String otpUrl = getIntent().getStringExtra("otpauthUrl");
            if (otpUrl != null && !otpUrl.isEmpty()) {
                processed = true;
                final OtpAccount otpAccount = getOtpAccountFromUri(Uri.parse(otpUrl));
                if (otpAccount != null) {
                    confirmSaveOtpAccount(otpAccount);
                }
            }
        }

        // true whenever a URI or extra was recognised, even if no account came out of it.
        return processed;
    }

    /**
     * Nothing is saved unless the positive button is pressed; the message shows the account and
     * then the issuer.
     */
    private void confirmSaveOtpAccount(final OtpAccount otpAccount) {
        new AlertDialog.Builder(this)
                .setTitle("Save Account?")
                .setMessage(String.format(this.getString(R.string.save_otp_acount), otpAccount.getAccount(), otpAccount.getIssuer()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveOtpAccount(otpAccount);
                    }

                })

                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    protected void onStartProcessing(FragmentManager fragmentManager) {
        //only load default fragment if none currently exist.
        if (fragmentManager.findFragmentById(R.id.flContent) == null) {
            loadFragmentClass(OtpAuthenticatorFragment.class);
        }
    }
}
