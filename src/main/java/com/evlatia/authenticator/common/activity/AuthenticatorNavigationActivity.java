/*
 * Base activity for a navigation-drawer screen that shows one fragment at a time in a single
 * content container and turns scanned or downloaded otpauth data into stored OTP accounts.
 * Subclasses supply the layout, database setup, drawer setup and two hooks: one runs at the end of
 * onCreate with the launch URI, the other runs in onStart. Every otpauth string, whether it comes
 * from the scanner result, a download task or a caller, goes through getOtpAccountFromUri for
 * parsing and then through saveOtpAccount. saveOtpAccount writes the account to the database and
 * adds it to the list fragment held in mOtpFragment. OTA provisioning URIs are routed by their
 * first path segment to an OTP download, a push provisioning dialog or both.
 */
package com.evlatia.authenticator.common.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.fragment.OtpPushQrCodeScannerFragment;
import com.evlatia.authenticator.otp.activity.OtpProcessing;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp.fragment.OtaProvisionAccountActivityFragmentPush;
import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp.model.OtpAccount;
import com.evlatia.authenticator.otp.model.OtpProvisionRequest;
import com.evlatia.authenticator.otp.model.OtpType;
import com.evlatia.authenticator.otp.task.OtpProvisionTask;
import com.evlatia.authenticator.push.activity.ManagePushAccountsActivityFragment;
import com.evlatia.authenticator.push.activity.PushRequestHistoryActivityFragment;
import com.evlatia.authenticator.push.dialog.AboutDialogFragment;
import com.evlatia.authenticator.push.dialog.ProvisionPushDeviceDialogFragment;

import java.util.List;

public abstract class AuthenticatorNavigationActivity extends AppCompatActivity implements FragmentBasedActivity, OtpProcessing {

    public static final String EXTRA_AUTHENTICATOR_ERROR_MESSAGE = "authenticator_error_message";
    public static final String EXTRA_SIGN_REQUEST_PARAMS = "SIGN_REQUEST_PARAMS";

    protected static final String OTP_SCHEME = "otpauth";

    /**
     * Request code that onActivityResult checks for; results with any other request code are
     * ignored.
     */
    private static final int SCAN_REQUEST = 1;
    private static final String TAG = "AuthenticatorNavAct";

    private CoordinatorLayout mCoordinatorLayout;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Assigned only when loadFragmentClass creates a new history fragment; a history fragment
     * restored from saved state does not set it.
     */
    private PushRequestHistoryActivityFragment mHistoryFragment;
    /**
     * May stay null if the list fragment was neither restored nor created; saved accounts then
     * reach only the database and not the visible list.
     */
    private OtpAuthenticatorFragment mOtpFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate([savedInstanceState]): START");

        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below; the subclass layout has to contain
        // toolbar, coordinator_layout, drawer_layout, nav_view and flContent.
        setContentView(getNavigationContentView());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs before onCreatePostProcessing, so database helpers are ready before a launch URI
        // can be turned into a saved account.
        initDbHelpers();

        mCoordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        // The list fragment restored from saved state, if any, takes the new accounts
        mOtpFragment = (OtpAuthenticatorFragment) getSupportFragmentManager().findFragmentByTag(OtpAuthenticatorFragment.class.getName());

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // A clickable drawer view consumes touches, so taps on empty drawer space do not fall
        // through to the content beneath it.
        findViewById(R.id.nav_view).setClickable(true);

        initNavgation();

        Uri uri = getIntent().getData();
        // Clearing the data means a recreated activity (after a configuration change, say) sees a
        // null URI and does not provision the same link twice.
        getIntent().setData(null);

        onCreatePostProcessing(uri);
    }

    @Override
    public void loadQrCodeFragmentClass() {
        loadFragmentClass(OtpPushQrCodeScannerFragment.class);
    }

    @Override
    public void loadOtaProvisionFragmentClass() {
        loadFragmentClass(OtaProvisionAccountActivityFragmentPush.class);
    }

    /**
     * Keeps at most one instance per class in flContent, tagged with the class name. A new
     * instance is built by reflection, so the class needs an accessible no-argument constructor.
     * An existing instance is shown again with replace unless it is already the fragment in the
     * container. A null class does nothing. A reflection failure is only printed, and nothing is
     * shown.
     */
    public void loadFragmentClass(Class fragmentClass) {
        Log.v(TAG, "loadFragmentClass([fragmentClass]): START");
        try {
            if (fragmentClass != null) {
                // Create a new Fragment to be placed in the activity layout
                FragmentManager fragmentManager = getSupportFragmentManager();
                String tag = fragmentClass.getName();

                Fragment fragment = fragmentManager.findFragmentByTag(tag);

                if (fragment == null) {
                    // If the fragment is not created, add it to the container view
                    // and make it the current fragment
                    Fragment newFragment = (Fragment) fragmentClass.newInstance();

                    // Adjust the subtitle based on the current fragment
                    if (getSupportActionBar() != null) {
                        // Subtitles change only when a fragment is first created; showing an
                        // existing instance again leaves the current subtitle as it is.
                        if (fragmentClass == PushRequestHistoryActivityFragment.class) {
                            getSupportActionBar().setSubtitle(R.string.activity_subtitle);
                            mHistoryFragment = (PushRequestHistoryActivityFragment) newFragment;
                        } else if (fragmentClass == ManagePushAccountsActivityFragment.class) {
                            getSupportActionBar().setSubtitle(R.string.manage_accounts_label);
                        }
                    }

                    // Keep a reference to the OTP fragment so new accounts can be added to it
                    if (fragmentClass == OtpAuthenticatorFragment.class) {
                        // Set here when the fragment is created, and in onCreate when it is
                        // restored; saveOtpAccount checks it for null.
                        mOtpFragment = (OtpAuthenticatorFragment) newFragment;
                    }

                    // Add the fragment to the activity, pushing this transaction
                    // on to the back stack if another fragment is already shown.
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    // The class-name tag is what findFragmentByTag matches later, both here and in
                    // onCreate when the OTP list fragment is looked up after a restore.
                    fragmentTransaction.add(R.id.flContent, newFragment, fragmentClass.getName());

                    // The check runs before commit, so it sees the fragment shown now and not the
                    // new one. On the first load the container is empty, so there is no back stack
                    // entry, and pressing back from that screen leaves the activity.
                    if (fragmentManager.findFragmentById(R.id.flContent) != null) {
                        Log.d(TAG, "loadFragmentClass: added fragment to back stack.");
                        fragmentTransaction.addToBackStack(null);
                    }

                    fragmentTransaction.commit();
                } else {
                    // Comparing identity with the displayed fragment avoids pushing a back stack
                    // entry when the user picks the screen already showing.
                    if (fragmentManager.findFragmentById(R.id.flContent) != fragment) {
                        // only replace the fragment if it is not the same fragment
                        fragmentManager.beginTransaction()
                                .replace(R.id.flContent, fragment, fragmentClass.getName())
                                .addToBackStack(null)
                                .commit();
                    }
                }
            }
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart([]): START");
        super.onStart();

        // Runs on every start, including returns from the background, and after super.onStart so
        // the fragment manager is in its started state.
        onStartProcessing(getSupportFragmentManager());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onPostCreate([savedInstanceState]): START");
        super.onPostCreate(savedInstanceState);
        // Called after the activity has restored its state, so the drawer indicator matches
        // whether the drawer reopened.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.v(TAG, "onConfigurationChanged([newConfig]): START");
        super.onConfigurationChanged(newConfig);
        // The toggle must be told about the new configuration; otherwise its indicator can keep
        // the old size or direction.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeNavigationDrawer();
        } else {
            // with exactly one back stack entry, pop the framework back stack immediately
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                getFragmentManager().popBackStackImmediate();
            }
            // With the drawer closed, the superclass pops the top support back stack entry, or
            // finishes the activity when that stack is empty.
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.v(TAG, "onActivityResult([requestCode, resultCode, intent]): START");
        switch(requestCode) {
            case SCAN_REQUEST:
                if (resultCode == RESULT_OK) {
                    // A missing intent passes null to addOtpAccount, and that path shows the
                    // invalid QR code dialog and saves nothing.
                    String qrCodeValue = intent != null ? intent.getStringExtra("SCAN_RESULT") : null;
                    addOtpAccount(qrCodeValue);
                }
                break;
        }
    }

    protected void closeNavigationDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * Only configures and shows the dialog under a fixed tag; the dialog itself does the
     * provisioning.
     */
    public void downloadPush(String server, String deviceId, boolean requireAuthentication) {
        Log.d(TAG, "download: server: " + server);
        Log.d(TAG, "download: deviceId: " + deviceId);
        Log.d(TAG, "download: requireAuthentication: " + requireAuthentication);

        ProvisionPushDeviceDialogFragment dialog = new ProvisionPushDeviceDialogFragment();
        dialog.setServer(server);
        dialog.setDeviceId(deviceId);
        dialog.setRequireAuthentication(requireAuthentication);
        dialog.show(getSupportFragmentManager(),"provision_push_device_dialog_fragment");
    }

    private void downloadOtp(String server, String deviceId) {
        // The indefinite snackbar stays until another one replaces it, such as the added-account
        // or error message shown after the task finishes.
        Snackbar.make(mCoordinatorLayout, String.format(getString(R.string.downloading), deviceId), Snackbar.LENGTH_INDEFINITE).show();

        OtpProvisionRequest request = new OtpProvisionRequest(deviceId);
        OtpProvisionTask.runTask(new OtpProvisionTask.OtpProvisionTaskListener() {
            @Override
            public void onTaskSuccess(String otpauthUrl) {
                // The downloaded URL follows the same parse-and-save path as a scanned code.
                addOtpAccount(otpauthUrl);
            }
            @Override
            public void onTaskError(String errorMessage, int errorCode) {
                // The format string receives the device id, the server's message and the numeric
                // code, in that order.
                String message = String.format(getString(R.string.error_downloading), deviceId, errorMessage, errorCode);
                Snackbar snackbar = Snackbar.make(mCoordinatorLayout, message, Snackbar.LENGTH_INDEFINITE);
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                // Raised above the default line limit so that long server errors are not cut off.
                textView.setMaxLines(5);
                snackbar.show();
            }
        }, server, request);
    }

    @Override
    public void addFromOtaProvisionUri(Uri uri) {
        // Example: a path of /push-ota-provision/auth/dev42 gives segments [push-ota-provision,
        // auth, dev42]. Authentication is then required, and dev42, the last segment, is the
        // device id sent to the URI's host. A first segment not matched below does nothing, with
        // no dialog.
        List<String> segments = uri != null ? uri.getPathSegments() : null;
        if (segments == null || segments.isEmpty()) {
            showInvalidQrCodeDialog();
            return;
        }
        // Only the second segment is checked, so /push-ota-provision/dev42 gives false.
        boolean requireAuthentication = segments.size() > 1 && "auth".equals(segments.get(1));
        if (segments.get(0).equals("oath-ota-provision")) {
            downloadOtp(uri.getHost(), uri.getLastPathSegment());
        } else if (segments.get(0).equals("push-ota-provision")) {
            downloadPush(uri.getHost(), uri.getLastPathSegment(), requireAuthentication);
        } else if (segments.get(0).equals("otp-push-ota-provision")) {
            // Both start together: the OTP task runs while the push dialog is shown, each using
            // the same host and device id.
            downloadOtp(uri.getHost(), uri.getLastPathSegment());
            downloadPush(uri.getHost(), uri.getLastPathSegment(), requireAuthentication);
        }
    }

    @Override
    public void addOtpAccount(String otpauthUrl) {
        Log.v(TAG, "addOtpAccount([otpauthUrl]): START");
        // A null URL becomes a null URI, which getOtpAccountFromUri reports as an invalid QR code.
        OtpAccount otpAccount = getOtpAccountFromUri(otpauthUrl != null ? Uri.parse(otpauthUrl) : null);
        if (otpAccount != null) {
            saveOtpAccount(otpAccount);
        }
    }

    protected void displayAboutDialog() {
        new AboutDialogFragment().show(getSupportFragmentManager(), "about_dialog_fragment");
    }

    private void showInvalidQrCodeDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.invalid_qr_code)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    private void showInvalidSecretKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.invalid_secret_key)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    @Nullable
    protected OtpAccount getOtpAccountFromUri(Uri uri) {
        Log.v(TAG, "getOtpAccountFromUri([uri]): START");

        OtpAccount otpAccount = null;

        String scheme = uri != null ? uri.getScheme() : null;
        if (!OTP_SCHEME.equalsIgnoreCase(scheme)) {
            showInvalidQrCodeDialog();
        } else {
            OtpType otpType = OtpType.getTypeForName(uri.getAuthority());
            if (otpType == null) {
                showInvalidQrCodeDialog();
            } else {
                // The counter parameter is read for every type, not only counter-based ones; when
                // it is absent the default value applies.
                Integer counter = OtpAccount.DEFAULT_COUNTER_VALUE;
                String counterParameter = uri.getQueryParameter("counter");
                if (counterParameter != null) {
                    try {
                        counter = Integer.valueOf(counterParameter);
                    } catch (NumberFormatException e) {
                        showInvalidQrCodeDialog();
                        return null;
                    }
                }

                String path = uri.getPath();
                if (path == null || !path.startsWith("/")) {
                    showInvalidQrCodeDialog();
                } else {
                    // Only the leading slash is removed before trimming, so a path of "/ " leaves
                    // an empty name.
                    String name = path.substring(1).trim();
                    if (name.length() == 0) {
                        showInvalidQrCodeDialog();
                    } else {
                        String issuer = uri.getQueryParameter("issuer");
                        String account = name;
                        // The split happens at the first colon: "a:b:c" gives the account "b:c"
                        // and, when there is no issuer parameter, the issuer "a". An issuer
                        // parameter that is present wins over the prefix.
                        if (name.contains(":")) {
                            if (issuer == null) {
                                issuer = name.substring(0, name.indexOf(':'));
                            }
                            account = name.substring(name.indexOf(':') + 1);
                        } else if (issuer != null && !issuer.isEmpty()) {
                            name = issuer + ":" + account;
                        }

                        // The issuer is normalised so that OtpAccount is never built with a null
                        // issuer.
                        if (issuer == null) {
                            issuer = "";
                        }

                        String secret = uri.getQueryParameter("secret");
                        // A missing or empty secret gets its own secret-key dialog instead of the
                        // QR code one.
                        if (secret == null || secret.length() == 0) {
                            showInvalidSecretKeyDialog();
                        } else {
                            otpAccount = new OtpAccount(name, account, issuer, secret, counter, otpType);
                            String digitLengthParameter = uri.getQueryParameter("digits");

                            if (digitLengthParameter != null) {
                                try {
                                    otpAccount.setDigitLength(Integer.parseInt(digitLengthParameter));
                                    // The value is stored first and read back through the getter;
                                    // only the upper bound of 10 is checked here.
                                    if (otpAccount.getDigitLength() > 10) {
                                        showInvalidQrCodeDialog();
                                        return null;
                                    }
                                } catch (NumberFormatException e) {
                                    showInvalidQrCodeDialog();
                                    return null;
                                }
                            }

                            String timeStepParameter = uri.getQueryParameter("timeStep");
                            if (timeStepParameter == null) {
                                // "window" is read only when "timeStep" is absent, so timeStep
                                // wins if both are given.
                                timeStepParameter = uri.getQueryParameter("window");
                            }
                            if (timeStepParameter != null) {
                                try {
                                    otpAccount.setTimeStep(Integer.parseInt(timeStepParameter));
                                } catch (NumberFormatException e) {
                                    showInvalidQrCodeDialog();
                                    return null;
                                }
                            }

                            String startTimeParameter = uri.getQueryParameter("startTime");
                            if (startTimeParameter != null) {
                                try {
                                    otpAccount.setStartTimeSecsT0(Long.parseLong(startTimeParameter));
                                } catch (NumberFormatException e) {
                                    showInvalidQrCodeDialog();
                                    // Setting null and falling through has the same effect as the
                                    // early returns above: the caller gets null after one dialog.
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

    /**
     * Acts on the three outcomes of saveIfDoesNotExist. NO means the account was saved, is added
     * to the list and gets a confirmation. DUPLICATE only shows a message. Any other value asks
     * whether to replace the stored account. Replacing calls this method again, so the new account
     * goes through the same check.
     */
    protected void saveOtpAccount(OtpAccount otpAccount) {
        Log.v(TAG, "saveOtpAccount([otpAccount]): START");
        OtpAccountDbHelper.Exists exists = OtpAccountDbHelper.saveIfDoesNotExist(otpAccount);
        if (exists == OtpAccountDbHelper.Exists.NO) {
            if (mOtpFragment != null) {
                mOtpFragment.add(otpAccount);
            } else {
                // The account is already in the database; only the visible list misses it, and the
                // confirmation below is still shown.
                Log.e(TAG, "saveOtpAccount: mOtpFragment is NULL.");
            }
            Snackbar.make(mCoordinatorLayout, String.format(getString(R.string.added_new_otp_account), otpAccount.getAccount()), Snackbar.LENGTH_LONG).show();
        } else if (exists == OtpAccountDbHelper.Exists.DUPLICATE) {
            Snackbar.make(mCoordinatorLayout, String.format(getString(R.string.otp_account_already_exists), otpAccount.getAccount()), Snackbar.LENGTH_LONG).show();
        } else {
            // Replace drops the stored account (otpAccount carries its id) from the database and
            // the list, then saves the new one; cancel leaves the stored account unchanged.
            new AlertDialog.Builder(this).setTitle("Duplicate Account")
                    .setMessage(String.format(getString(R.string.otp_account_exists_new_secret), otpAccount.getAccount()))
                    .setPositiveButton(R.string.replace, (d, which) -> {
                        OtpAccountDbHelper.delete(otpAccount);
                        if (mOtpFragment != null) {
                            mOtpFragment.remove(otpAccount.getId());
                        }
                        saveOtpAccount(otpAccount);
                    })
                    .setNegativeButton(android.R.string.cancel, (d, which) -> {})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Layout resource passed to setContentView; it must contain every view id that onCreate looks
     * up.
     */
    protected abstract int getNavigationContentView();
    /**
     * Called in onCreate after the toolbar is set up and before the coordinator, drawer and launch
     * URI are handled.
     */
    protected abstract void initDbHelpers();
    /**
     * Called after the drawer toggle is attached, so the subclass can wire up its drawer menu.
     */
    protected abstract void initNavgation();
    /**
     * Receives the launch intent's data URI, which may be null, after it has been cleared from the
     * intent.
     */
    protected abstract void onCreatePostProcessing(Uri uri);
    /**
     * Called on each onStart with the support fragment manager.
     */
    protected abstract void onStartProcessing(FragmentManager fragmentManager);
}
