/*
 * Hosts the OTP screens in one content container and turns otpauth URIs from several sources into
 * stored accounts. The launch intent, scanner results and provisioning downloads all feed a URI
 * into getOtpAccountFromUri, which checks it and returns an OtpAccount, or null after showing an
 * error dialog. Accounts then reach saveOtpAccount, either directly or after a confirmation
 * dialog. saveOtpAccount writes them through OtpAccountDbHelper and, when they are new, adds them
 * to the list fragment held in mOtpFragment. loadFragmentClass shows fragments by class and tags
 * each with its class name, so later lookups find the same instance. onCreate initializes the
 * database helper before any URI is handled.
 */
package com.evlatia.authenticator.otp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.activity.FragmentBasedActivity;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp.dialog.AboutDialogFragment;
import com.evlatia.authenticator.otp.fragment.OtaProvisionAccountActivityFragmentPush;
import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp.fragment.OtpQrCodeScannerFragment;
import com.evlatia.authenticator.otp.model.OtpAccount;
import com.evlatia.authenticator.otp.model.OtpProvisionRequest;
import com.evlatia.authenticator.otp.model.OtpType;
import com.evlatia.authenticator.otp.task.OtpProvisionTask;

/**
 * Exposes the fragment loaders and the URL-based add methods through FragmentBasedActivity and
 * OtpProcessing.
 */
public class OtpNavigationActivity extends AppCompatActivity
        implements FragmentBasedActivity, OtpProcessing {
    private static final String TAG = "OtpNavAct";

    /**
     * Request code checked in onActivityResult; results that arrive under any other code are
     * ignored.
     */
    private static final int SCAN_REQUEST = 1;
    /**
     * Compared case-insensitively, so an upper-case scheme such as OTPAUTH is accepted as well.
     */
    private static final String OTP_SCHEME = "otpauth";

    /**
     * The layout for required snackbar messages
     */
    private CoordinatorLayout mCoordinatorLayout;

    /**
     * Set in one of two ways: found by tag in onCreate, or stored when loadFragmentClass creates
     * the list fragment. While it is null, saveOtpAccount still saves to the database but only
     * logs instead of updating the list.
     */
    private OtpAuthenticatorFragment mOtpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate([savedInstanceState]): START");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.otp_activity_authenticator_navigation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs before the intent is read, because the confirm and save paths below reach the
        // database helper.
        OtpAccountDbHelper.initInstance(getApplicationContext());

        // Layout that hosts the snackbar messages
        mCoordinatorLayout = findViewById(R.id.coordinator_layout);
        // The list fragment restored from saved state, if any, takes the new accounts
        mOtpFragment = (OtpAuthenticatorFragment) getSupportFragmentManager().findFragmentByTag(OtpAuthenticatorFragment.class.getName());

        // Handle an otpauth or provisioning uri from the launching intent
        Uri data = getIntent().getData();
        // Clearing the data after reading it means later calls to getIntent() in this activity no
        // longer see the URI; the local variable keeps it for the checks below.
        getIntent().setData(null);
        if (data != null) {
            // An otpauth URI is parsed here and saved only after the user confirms; any other
            // scheme falls through to the provisioning check.
            if(data.getScheme().equalsIgnoreCase(OTP_SCHEME)){
                final OtpAccount otpAccount = getOtpAccountFromUri(data);

                if (otpAccount != null) {
                    confirmSaveOtpAccount(otpAccount);
                }
            } else if(!data.getPathSegments().isEmpty() && data.getPathSegments().get(0).equals("oath-ota-provision")){
                // the last path segment is the device id
                downloadOtp(data.getHost(),data.getLastPathSegment(), true);
            }
        } else {
            // The extra is read only when the intent carries no data URI; a missing or empty value
            // is skipped.
            String otpUrl = getIntent().getStringExtra("otpauthUrl");
            if (otpUrl != null && !otpUrl.isEmpty()) {
                final OtpAccount otpAccount = getOtpAccountFromUri(Uri.parse(otpUrl));
                if (otpAccount != null) {
                    confirmSaveOtpAccount(otpAccount);
                }
            }
        }
    }

    /**
     * The account is parsed before the dialog opens, and nothing is written unless the positive
     * button is pressed. The message is formatted with the account first and the issuer second.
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
    public void loadQrCodeFragmentClass() {
        loadFragmentClass(OtpQrCodeScannerFragment.class);
    }

    @Override
    public void loadOtaProvisionFragmentClass() {
        loadFragmentClass(OtaProvisionAccountActivityFragmentPush.class);
    }

    // Show the fragment of the given class, creating it if it does not exist yet
    public void loadFragmentClass(Class fragmentClass) {
        Log.v(TAG, "loadFragmentClass([fragmentClass]): START");
        // A null class is ignored silently.
        if (fragmentClass != null) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // The class name is used as the tag, so each fragment class has at most one
                // instance that findFragmentByTag can return.
                String fragmentTag = fragmentClass.getName();
                Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
                if (fragment == null) {
                    // newInstance needs an accessible no-argument constructor; if it fails, the
                    // exception is only printed and nothing is shown.
                    fragment = (Fragment) fragmentClass.newInstance();
                    // Only the list fragment is remembered, because saveOtpAccount pushes new
                    // accounts into it.
                    if(fragmentClass == OtpAuthenticatorFragment.class) {
                        mOtpFragment = (OtpAuthenticatorFragment)fragment;
                    }

                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.flContent, fragment, fragmentClass.getName());

                    // The first fragment put into an empty container is not added to the back
                    // stack, so pressing back from it leaves the activity. Later fragments are
                    // added on top and can be popped.
                    if (fragmentManager.findFragmentById(R.id.flContent) != null) {
                        // Add this transaction to the back stack, so when the user
                        // hits the back button, the transaction is reversed and the
                        // previous Fragment is shown again.
                        Log.d(TAG, "loadFragmentClass: added fragment to back stack.");
                        fragmentTransaction.addToBackStack(null);
                    }
                    // Commit the transaction
                    fragmentTransaction.commit();
                } else {
                    // An existing fragment is brought back with replace only when it is not
                    // already the one in the container. Choosing the current screen again
                    // therefore adds no back stack entry.
                    if(fragmentManager.findFragmentById(R.id.flContent) != fragment) {
                        fragmentManager.beginTransaction()
                                .replace(R.id.flContent, fragment, fragmentClass.getName())
                                .addToBackStack(null)
                                .commit();
                    }
                }
            } catch(IllegalAccessException | InstantiationException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart([]): START");
        super.onStart();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // onStart runs each time the activity becomes visible. The default list is loaded only
        // when the container is empty, so fragments restored from saved state are not added twice.
        if (fragmentManager.findFragmentById(R.id.flContent) == null) {
            loadFragmentClass(OtpAuthenticatorFragment.class);
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 1) {
            getFragmentManager().popBackStackImmediate();
        }
        // The default handling pops the support back stack, or finishes the activity when the
        // stack is empty.
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent databack) {
        Log.v(TAG, "onActivityResult([requestCode, resultCode, databack]): START");
        switch (requestCode) {
            case SCAN_REQUEST:
                if (resultCode == RESULT_OK) {
                    // A missing result intent passes null, which getOtpAccountFromUri reports with
                    // the invalid QR code dialog. Accounts scanned this way are saved without
                    // confirmation.
                    addOtpAccount(databack != null ? databack.getStringExtra("SCAN_RESULT") : null);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.otp_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not matched here go to the superclass, and its result is returned.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_qrcode:
                loadFragmentClass(OtpQrCodeScannerFragment.class);
                break;
            case R.id.action_download: {
                loadFragmentClass(OtaProvisionAccountActivityFragmentPush.class);
                break;
            }
            case R.id.action_about:
                displayAboutDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void addFromOtaProvisionUri(Uri data){
        // Only a first path segment of exactly oath-ota-provision starts a download; the host is
        // the server and the last segment is the device id. The two-argument overload saves the
        // result without asking first.
        if(data.getPathSegments().get(0).equals("oath-ota-provision")) {
            downloadOtp(data.getHost(), data.getLastPathSegment());
        }
    }

    private void downloadOtp(String host, final String deviceId) {
        downloadOtp(host, deviceId, false);
    }

    /**
     * The indefinite snackbar stays until it is dismissed or replaced by another snackbar. On the
     * confirm path it is dismissed explicitly; on the other paths the saved or error snackbar
     * replaces it.
     */
    private void downloadOtp(String host, final String deviceId, final boolean confirmSave) {
        final Snackbar downloading = Snackbar.make(
                mCoordinatorLayout,
                String.format(getString(R.string.downloading), deviceId),
                Snackbar.LENGTH_INDEFINITE
        );
        downloading.show();

        // The request carries only the device id; the host is passed to runTask separately.
        OtpProvisionRequest downloadData = new OtpProvisionRequest(deviceId);
        OtpProvisionTask.runTask(new OtpProvisionTask.OtpProvisionTaskListener() {
            @Override
            public void onTaskSuccess(String otpUrl) {
                if (confirmSave) {
                    // No other message replaces the downloading one on this path.
                    downloading.dismiss();
                    final OtpAccount otpAccount =
                            getOtpAccountFromUri(otpUrl != null ? Uri.parse(otpUrl) : null);
                    if (otpAccount != null) {
                        confirmSaveOtpAccount(otpAccount);
                    }
                } else {
                    // Saves without confirmation; the added or duplicate snackbar from
                    // saveOtpAccount replaces the downloading one.
                    addOtpAccount(otpUrl);
                }
            }

            @Override
            public void onTaskError(String errMsg, int errCode) {
                // The format arguments are device id, error message and error code, in that order.
                String msg = String.format(
                        OtpNavigationActivity.this.getString(R.string.error_downloading),
                        deviceId, errMsg, errCode);
                Snackbar snackbar = Snackbar.make(
                        mCoordinatorLayout, msg, Snackbar.LENGTH_INDEFINITE);

                // Allows up to five lines so a longer error message is not cut short.
                int maxLines = 5;
                TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
                tv.setMaxLines(maxLines);

                snackbar.show();
            }
        }, host, downloadData);
    }

    @Override
    public void addOtpAccount(String otpUrl) {
        Log.v(TAG, "addOtpAccount([otpUrl]): START");
        // A null URL stays a null URI, which getOtpAccountFromUri rejects with the invalid QR code
        // dialog. A valid account is saved at once, without the confirmation dialog.
        Uri uri = null;
        if (otpUrl != null) {
            uri = Uri.parse(otpUrl);
        }
        final OtpAccount otpAccount = getOtpAccountFromUri(uri);
        if (otpAccount != null) {
            saveOtpAccount(otpAccount);
        }
    }

    private void displayAboutDialog() {
        AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
        aboutDialogFragment.show(getSupportFragmentManager(), "about_dialog_fragment");
    }

    private void showInvalidQrCodeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.invalid_qr_code)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();
    }

    private void showInvalidSecretKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.invalid_secret_key)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .create()
                .show();

    }

    /**
     * Builds an otp account from an otpauth uri, supporting counter, digit length,
     * time step and start time parameters.
     *
     * @param uri The data uri from which to construct an otp account
     * @return A valid otp account or null, if the input is invalid
     */
    @Nullable
    protected OtpAccount getOtpAccountFromUri(Uri uri) {
        Log.v(TAG, "getOtpAccountFromUri([uri]): START");
        OtpAccount otpAccount = null;
        // A null URI maps to a null scheme, so the scheme check below fails and shows the dialog
        // instead of throwing.
        String scheme = uri != null ? uri.getScheme() : null;
        if(!OTP_SCHEME.equalsIgnoreCase(scheme)) {
            showInvalidQrCodeDialog();
        } else { // otpauth uri

            OtpType otpType = OtpType.getTypeForName(uri.getAuthority());
            if (otpType == null) {
                showInvalidQrCodeDialog();
            } else { // valid type
                // initialize to default counter and update if one has been provided
                Integer counter = OtpAccount.DEFAULT_COUNTER_VALUE;
                // A missing counter keeps the default value. A non-numeric one, such as
                // counter=abc, returns null at once.
                String counterParam = uri.getQueryParameter("counter");
                if (counterParam != null) {
                    try {
                        counter = Integer.valueOf(counterParam);
                    } catch (NumberFormatException e) {
                        showInvalidQrCodeDialog();
                        return null;
                    }
                }
                String path = uri.getPath();
                if (path == null || !path.startsWith("/")) {
                    showInvalidQrCodeDialog();
                } else {
                    // Strip leading /
                    path = path.substring(1).trim();
                    // The label is trimmed first, so a label of only spaces is rejected like an
                    // empty one.
                    if (path.length() == 0) {
                        showInvalidQrCodeDialog();
                    } else {
                        String account;
                        String issuer = uri.getQueryParameter("issuer");
                        // The label is split at its first colon. Example:alice with no issuer
                        // parameter gives issuer Example and account alice. With issuer=Other the
                        // issuer stays Other, and the path keeps Example:alice. a:b:c gives issuer
                        // a and account b:c.
                        if (path.contains(":")) {
                            if (issuer == null) {
                                issuer = path.substring(0, path.indexOf(':'));
                            }
                            account = path.substring(path.indexOf(':') + 1);
                        } else {
                            account = path;
                            // A bare label gets the issuer prefix, so alice with issuer=Example is
                            // stored with path Example:alice. With no issuer, or an empty one, the
                            // path stays alice.
                            if(issuer != null && !issuer.isEmpty()) {
                                path = issuer + ":" + account;
                            }
                        }
                        // Add support for null issuer values
                        if (issuer == null) {
                            // A missing issuer becomes an empty string rather than null before the
                            // account is built.
                            issuer = "";
                        }
                        String secret = uri.getQueryParameter("secret");
                        // A missing or empty secret gets its own dialog; otpAccount stays null, so
                        // null is returned.
                        if (secret == null || secret.length() == 0) {
                            showInvalidSecretKeyDialog();
                        } else {
                            // The account is built before the optional parameters are read. Each
                            // failure below returns null, so a half-configured account is never
                            // returned.
                            otpAccount = new OtpAccount(path, account, issuer, secret, counter, otpType);
                            String digits = uri.getQueryParameter("digits");
                            if (digits != null) {
                                try {
                                    otpAccount.setDigitLength(Integer.parseInt(digits));
                                    // Only values above 10 are refused; for example digits=12 or
                                    // digits=x returns null.
                                    if (otpAccount.getDigitLength() > 10) {
                                        showInvalidQrCodeDialog();
                                        return null;
                                    }
                                } catch (NumberFormatException e) {
                                    showInvalidQrCodeDialog();
                                    return null;
                                }
                            }
                            String timeStep = uri.getQueryParameter("timeStep");

                            // Fall back to the 'window' parameter
                            if (timeStep == null) {
                                timeStep = uri.getQueryParameter("window");
                            }

                            if (timeStep != null) {
                                try {
                                    otpAccount.setTimeStep(Integer.parseInt(timeStep));
                                } catch (NumberFormatException e) {
                                    showInvalidQrCodeDialog();
                                    return null;
                                }
                            }
                            String startTimeT0 = uri.getQueryParameter("startTime");
                            if (startTimeT0 != null) {
                                try {
                                    // The start time is read as a long. Unlike the checks above, a
                                    // failure clears otpAccount and falls through to the final
                                    // return, which has the same effect.
                                    otpAccount.setStartTimeSecsT0(Long.parseLong(startTimeT0));
                                } catch (NumberFormatException e) {
                                    showInvalidQrCodeDialog();
                                    otpAccount = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        return otpAccount;
    }

    protected void saveOtpAccount(final OtpAccount otpAccount) {
        Log.v(TAG, "saveOtpAccount([otpAccount]): START");
        // There are three outcomes: NO means the account was just written, DUPLICATE means the
        // same account is already stored, and anything else goes to the replace dialog below.
        OtpAccountDbHelper.Exists exists = OtpAccountDbHelper.saveIfDoesNotExist(otpAccount);

        // A snackbar confirms the save even when the list fragment is unknown; in that case the
        // list just does not show the account yet.
        if (exists == OtpAccountDbHelper.Exists.NO) {
            if(mOtpFragment != null) {
                mOtpFragment.add(otpAccount);
            }else{
                Log.e(TAG, "saveOtpAccount: mOtpFragment is NULL.");
            }
            Snackbar.make(mCoordinatorLayout, String.format(this.getString(R.string.added_new_otp_account), otpAccount.getAccount()), Snackbar.LENGTH_SHORT).show();
        } else if (exists == OtpAccountDbHelper.Exists.DUPLICATE) {
            Snackbar.make(mCoordinatorLayout, String.format(this.getString(R.string.otp_account_already_exists), otpAccount.getAccount()), Snackbar.LENGTH_SHORT).show();
        } else { // QR code represents OTP secret which is different from the secret in the Database for the given account (user@issuer).
            new AlertDialog.Builder(this)
                    .setTitle("Duplicate Account")
                    .setMessage(String.format(this.getString(R.string.otp_account_exists_new_secret), otpAccount.getAccount()))
                    .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The stored account is deleted and dropped from the list by id. The
                            // recursive call then runs the same three-way check again on the
                            // incoming account.
                            OtpAccountDbHelper.delete(otpAccount);
                            if (mOtpFragment != null) {
                                mOtpFragment.remove(otpAccount.getId());
                            }
                            saveOtpAccount(otpAccount);
                        }

                    })

                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}
