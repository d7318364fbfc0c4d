/*
 * Main screen that lists the stored OTP accounts and adds new ones. onCreate initialises the
 * database helper, fills the list adapter from it, and then handles the launching intent. An
 * otpauth URI or an "otpauthUrl" extra is parsed and confirmed in a dialog, while a URI whose
 * first path segment is "oath-ota-provision" starts a download whose result comes back through
 * addOtpAccount. Every route ends in getOtpAccountFromUri, which validates and builds the account,
 * and then in saveOtpAccount, which writes to the database and mirrors the outcome into the
 * adapter.
 */
package com.evlatia.authenticator.otp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.bottomsheet.AddAccountBottomSheetFragment;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp.dialog.AboutDialogFragment;
import com.evlatia.authenticator.otp.list.OtpAccountListAdapter;
import com.evlatia.authenticator.otp.list.OtpAccountViewHolder;
import com.evlatia.authenticator.otp.model.OtpAccount;
import com.evlatia.authenticator.otp.model.OtpProvisionRequest;
import com.evlatia.authenticator.otp.model.OtpType;
import com.evlatia.authenticator.otp.task.OtpProvisionTask;

import java.util.List;

public class OtpAuthenticatorActivity extends AppCompatActivity implements AddAccountListener {
    private static final String TAG = "OtpAuthnrActBase";
    private static final String OTP_SCHEME = "otpauth";

    /**
     * One sheet instance lives as long as the activity and is shown again on each tap of the
     * floating button.
     */
    private final AddAccountBottomSheetFragment mAddAccountBottomSheetFragment = new AddAccountBottomSheetFragment();

    private CoordinatorLayout mCoordinatorLayout;
    private RecyclerView mOtpAccountListView;
    private OtpAccountListAdapter mOtpAccountAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAddAccountBottomSheetFragment.show(getSupportFragmentManager(), getString(R.string.add_account));
            }
        });

        // Read the database and populate the list with the existing accounts
        OtpAccountDbHelper.initInstance(getApplicationContext());
        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        mOtpAccountListView = (RecyclerView) findViewById(R.id.otp_account_list);
        LinearLayoutManager otpAccountListLayoutManager = new LinearLayoutManager(this);
        otpAccountListLayoutManager.scrollToPosition(0);
        mOtpAccountListView.setLayoutManager(otpAccountListLayoutManager);
        mOtpAccountAdapter = new OtpAccountListAdapter(mOtpAccountListView, findViewById(R.id.empty_view));
        mOtpAccountListView.setAdapter(mOtpAccountAdapter);
        // initInstance must run before this call, since the account list is read through the same
        // helper.
        mOtpAccountAdapter.setOtpAccountList(OtpAccountDbHelper.getOtpAccountList());

        // The URI is read and then cleared because a recreated activity, for example after
        // rotation, gets the same Intent back; without clearing it, each recreation would ask
        // about the account again or repeat the download.
        Uri intentUri = getIntent().getData();
        // Remove the data in the Intent
        getIntent().setData(null);

        if (intentUri != null) {
            if (intentUri.getScheme().equalsIgnoreCase(OTP_SCHEME)) {

                // Ask before adding the account to the database.
                final OtpAccount otpAccount = getOtpAccountFromUri(intentUri);
                if (otpAccount != null) {
                    confirmSaveOtpAccount(otpAccount);
                }
            } else {
                // Any scheme other than otpauth lands here: a path of /oath-ota-provision/X sends
                // the URI's host as the server and X, the last segment, as the device id.
                List<String> pathSegments = intentUri.getPathSegments();

                if (!pathSegments.isEmpty() && pathSegments.get(0).equals("oath-ota-provision")) {
                    download(intentUri.getHost(), intentUri.getLastPathSegment());
                }
            }
        }
        else {
            // Without data, the "otpauthUrl" extra is used instead; a missing or empty extra
            // leaves the screen showing only the stored list.
            final String otpauthUrl = getIntent().getStringExtra("otpauthUrl");
            if (otpauthUrl != null && !otpauthUrl.isEmpty()) {
                // Ask before adding the account to the database.
                final OtpAccount otpAccount = getOtpAccountFromUri(Uri.parse(otpauthUrl));
                if (otpAccount != null) {
                    confirmSaveOtpAccount(otpAccount);
                }
            }
        }
    }

    /**
     * Only the positive button calls saveOtpAccount, so nothing is written to the database unless
     * the user agrees.
     */
    private void confirmSaveOtpAccount(final OtpAccount otpAccount) {
        new AlertDialog.Builder(this)
                .setTitle("Save Account?")
                .setMessage(String.format(getString(R.string.save_otp_acount), otpAccount.getAccount(), otpAccount.getIssuer()))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        saveOtpAccount(otpAccount);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Only logs whether the app is exempt from battery optimizations and changes nothing; the
     * PowerManager call exists from API 23 (M), so older devices skip it.
     */
    private static void checkAppForBatteryOptimizations(Context context) {
        // Check if the app has ignore battery optimizations enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            Log.d(TAG, "checkAppForBatteryOptimizations" +
                    (powerManager.isIgnoringBatteryOptimizations(packageName) ?
                            ": Ignoring Battery Optimizations" :
                            ": NOT Ignoring Battery Optimizations"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only rows currently laid out as children are reached; onStop stops the same tasks so
        // visible rows do not keep updating while the activity is hidden.
        for (int j = 0; j < mOtpAccountListView.getChildCount(); j++) {
            View child = mOtpAccountListView.getChildAt(j);
            OtpAccountViewHolder holder = (OtpAccountViewHolder) mOtpAccountListView.getChildViewHolder(child);
            holder.mTotpAccountUpdateTask.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPause, so the adapter knows whether the activity is in the foreground.
        mOtpAccountAdapter.setActivityResumed(true);

        checkAppForBatteryOptimizations(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mOtpAccountAdapter.setActivityResumed(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        for (int j = 0; j < mOtpAccountListView.getChildCount(); j++) {
            View child = mOtpAccountListView.getChildAt(j);
            OtpAccountViewHolder holder = (OtpAccountViewHolder) mOtpAccountListView.getChildViewHolder(child);
            holder.mTotpAccountUpdateTask.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_about: {
                displayAboutDialog();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void displayAboutDialog() {
        AboutDialogFragment fragment = new AboutDialogFragment();
        fragment.show(getSupportFragmentManager(), "about_dialog_fragment");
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
     * The indefinite "downloading" snackbar stays up until another snackbar replaces it, either
     * the error below or the one shown by saveOtpAccount on success.
     */
    private void download(final String server, final String deviceId) {
        // Show a "Downloading" notification
        Snackbar.make(mCoordinatorLayout, String.format(getString(R.string.downloading), deviceId),
                Snackbar.LENGTH_INDEFINITE).show();

        OtpProvisionRequest provisionRequest = new OtpProvisionRequest(deviceId);
        OtpProvisionTask.OtpProvisionTaskListener taskListener = new OtpProvisionTask.OtpProvisionTaskListener() {
            @Override
            public void onTaskSuccess(String otpauthUrl) {
                addOtpAccount(otpauthUrl);
            }

            @Override
            public void onTaskError(String errorMessage, int errorCode) {
                String errorText = String.format(getString(R.string.error_downloading), deviceId, errorMessage, errorCode);
                Snackbar snackbar = Snackbar.make(mCoordinatorLayout, errorText, Snackbar.LENGTH_INDEFINITE);
                ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setMaxLines(5);
                snackbar.show();
            }
        };

        // On success the URL goes to addOtpAccount, which saves without the confirmation dialog
        // used for launch intents.
        OtpProvisionTask.runTask(taskListener, server, provisionRequest);
    }

    @Override
    public void addOtpAccount(String otpauthUrl) {
        // A URL that fails validation ends in an error dialog from getOtpAccountFromUri and
        // nothing is saved.
        Uri uri = (otpauthUrl != null) ? Uri.parse(otpauthUrl) : null;
        final OtpAccount otpAccount = getOtpAccountFromUri(uri);
        if (otpAccount != null) {
            saveOtpAccount(otpAccount);
        }
    }

    /**
     * Checks, in order, the scheme, the type named by the authority, the counter, the label path,
     * the secret, and then the optional digits, time step and start time. The first failure shows
     * an error dialog and returns null, so callers only test for null. Only a missing secret gets
     * the secret-key dialog; every other failure gets the invalid QR code dialog.
     */
    @Nullable
    protected OtpAccount getOtpAccountFromUri(Uri uri) {
        String scheme = uri.getScheme();

        if (!OTP_SCHEME.equalsIgnoreCase(scheme)) {
            showInvalidQrCodeDialog();
            return null;
        }

        String authority = uri.getAuthority();
        OtpType otpType = OtpType.getTypeForName(authority);
        if (otpType == null) {
            showInvalidQrCodeDialog();
            return null;
        }

        Integer counter;
        // A non-numeric counter rejects the whole link; an absent one falls back to the account
        // default.
        String counterParam = uri.getQueryParameter("counter");
        if (counterParam != null) {
            try {
                counter = Integer.valueOf(counterParam);
            } catch (NumberFormatException e) {
                showInvalidQrCodeDialog();
                return null;
            }
        } else {
            counter = OtpAccount.DEFAULT_COUNTER_VALUE;
        }

        OtpAccount otpAccount;
        String path = uri.getPath();

        if (path == null || !path.startsWith("/")) {
            showInvalidQrCodeDialog();
            return null;
        }

        // The leading slash is dropped and the rest trimmed, so a path of "/ " leaves an empty
        // label and is rejected.
        path = path.substring(1).trim();
        if (path.length() == 0) {
            showInvalidQrCodeDialog();
            return null;
        }

        String label;

        String account;
        String issuer = uri.getQueryParameter("issuer");

        // The label is split at the first colon: "/Example:alice" without an issuer parameter
        // gives issuer "Example" and account "alice", and "a:b:c" gives issuer "a" and account
        // "b:c". An issuer parameter wins over the prefix, but the label keeps the path as
        // written.
        if (path.contains(":")) {
            label = path;
            if (issuer == null) {
                issuer = label.substring(0, label.indexOf(':'));
            }
            account = label.substring(label.indexOf(':') + 1);
        } else {
            account = path;
            // A label without a colon is prefixed with a non-empty issuer: "alice" with
            // issuer=Example becomes "Example:alice", while issuer= (empty) leaves "alice".
            label = ((issuer != null) && !issuer.isEmpty()) ? (issuer + ":" + account) : account;
        }

        // An empty string replaces a missing issuer so the account and the confirmation message
        // never get null for it.
        if (issuer == null) {
            issuer = "";
        }

        String secret = uri.getQueryParameter("secret");
        // Here the secret is only checked for being present and non-empty.
        if ((secret == null) || (secret.length() == 0)) {
            showInvalidSecretKeyDialog();
            return null;
        }

        otpAccount = new OtpAccount(label, account, issuer, secret, counter, otpType);

        String otpParameterDigits = uri.getQueryParameter("digits");

        if (otpParameterDigits != null) {
            try {
                otpAccount.setDigitLength(Integer.parseInt(otpParameterDigits));
                // The digit count is set before it is checked; a value above 10, such as 12,
                // discards the built account and returns null.
                if (otpAccount.getDigitLength() > 10) {
                    showInvalidQrCodeDialog();
                    return null;
                }
            } catch (NumberFormatException e) {
                showInvalidQrCodeDialog();
                return null;
            }
        }

        String otpParameterTimeStep = uri.getQueryParameter("timeStep");

        // "timeStep" takes precedence; "window" is read only when it is absent, so if both are
        // present "window" is ignored.
        if (otpParameterTimeStep == null) {
            // Fall back to the "window" parameter name
            otpParameterTimeStep = uri.getQueryParameter("window");
        }

        if (otpParameterTimeStep != null) {
            try {
                otpAccount.setTimeStep(Integer.parseInt(otpParameterTimeStep));
            } catch (NumberFormatException e) {
                showInvalidQrCodeDialog();
                return null;
            }
        }

        String otpParameterStartTime = uri.getQueryParameter("startTime");
        if (otpParameterStartTime != null) {
            try {
                // Parsed as a long; a non-numeric value rejects the whole link like the other
                // numeric parameters.
                otpAccount.setStartTimeSecsT0(Long.parseLong(otpParameterStartTime));
            } catch (NumberFormatException e) {
                showInvalidQrCodeDialog();
                return null;
            }
        }

        return otpAccount;
    }

    /**
     * saveIfDoesNotExist decides among three outcomes. NO means the account was new and is now
     * stored, so it is also added to the list. DUPLICATE leaves everything unchanged and only
     * reports it. Any other result asks whether to replace the stored entry.
     */
    protected void saveOtpAccount(final OtpAccount otpAccount) {
        final OtpAccountDbHelper.Exists exists = OtpAccountDbHelper.saveIfDoesNotExist(otpAccount);
        if (exists == OtpAccountDbHelper.Exists.NO) {
            mOtpAccountAdapter.add(otpAccount);
            Snackbar.make(mCoordinatorLayout,
                    String.format(getString(R.string.added_new_otp_account), otpAccount.getAccount()),
                    Snackbar.LENGTH_LONG).show();
        } else {
            if (exists == OtpAccountDbHelper.Exists.DUPLICATE) {
                Snackbar.make(mCoordinatorLayout,
                        String.format(getString(R.string.otp_account_already_exists), otpAccount.getAccount()),
                        Snackbar.LENGTH_LONG).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("Duplicate Account")
                        .setMessage(String.format(getString(R.string.otp_account_exists_new_secret), otpAccount.getAccount()))
                        .setPositiveButton(R.string.replace, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The adapter row with this account's id is removed before the new
                                // one is added, so the list ends up with a single row for the
                                // account.
                                mOtpAccountAdapter.remove(otpAccount.getId());
                                OtpAccountDbHelper.addOtpAccount(otpAccount);
                                mOtpAccountAdapter.add(otpAccount);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Do nothing
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }
}
