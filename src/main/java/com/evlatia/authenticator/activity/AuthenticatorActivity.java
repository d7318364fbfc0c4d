/*
 * Hosts the app's single content container and routes incoming accounts into the token store. On
 * creation it sets up the toolbar, queues a preload on the token DAO's executor, then reads the
 * launching intent; onNewIntent swaps in the new intent and reads it again. Intent extras, scanned
 * QR results and otpauth or provisioning links are parsed and then looked up by label through
 * TokenDatabase, and callback objects receive the outcome. Fragments are swapped into the
 * flContent container by class name, and back presses pop that stack before leaving the screen.
 */
package com.evlatia.authenticator.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evlatia.authenticator.push.service.PushAuthenticationFMS;
import com.evlatia.authenticator.room.db.TokenDatabase;
import com.evlatia.otp.authenticator.R;

import notification.NotificationHelper;
import dao.TokenDao;
import model.ParsedUri;
import parser.UriParser;
import accounts.AccountListFragment;
import provision.OtaProvisionCallback;
import base.BaseActivity;
import tasks.PreloadTask;
import main.NavigationClickListener;
import main.SelectAppDialogFragment;
import main.StartupTasks;
import main.TokenLookupCallback;
import main.UriParseCallback;
import about.AboutDialogFragment;
import scanner.QrScannerFragment;

import java.util.List;

public class AuthenticatorActivity extends BaseActivity {

    /**
     * Shared zero: compared with the back-stack count in onBackPressed and passed as the last
     * argument to the parse and lookup callbacks that addFromUrl creates.
     */
    public static final int DEFAULT_VALUE = 0;

    @Override
    public void onBackPressed() {
        // With no back-stack entries the press goes to the dispatcher; with one or more, only the
        // top transaction is popped, so the user steps back through fragments that showFragment
        // stacked before leaving.
        int backStackCount = getSupportFragmentManager()
            .getBackStackEntryCount();

        if (backStackCount == DEFAULT_VALUE) {
            getOnBackPressedDispatcher().onBackPressed();
        }
        else if (backStackCount >= 1) {
            getSupportFragmentManager()
                .popBackStack();
        }
    }

    @Override
    @SuppressLint("ObsoleteSdkInt")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_authenticator_navigation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it no action bar, icon or navigation
        // listener is set.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_authenticator);
            toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        }

        // The preload is queued on the DAO's shared executor, and handleIntent runs right after
        // without waiting for it.
        TokenDao tokenDao = TokenDatabase.getTokenDao();
        Context applicationContext = this.getApplicationContext();
        TokenDao.executor.execute(new PreloadTask(tokenDao, applicationContext));
        handleIntent();

        // Startup tasks run on a separate plain thread, apart from the DAO executor; push
        // initialization is called from here once that thread has started.
        new Thread(StartupTasks.task).start();
        PushAuthenticationFMS.init();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Returns true for the two handled items so dispatch stops there; other ids go to the
        // superclass.
        if (id == R.id.action_qrcode) {
            showFragment(QrScannerFragment.class);
            return true;
        }
        else if (id == R.id.action_about) {
            // A new about dialog is built on each selection; the tag only names it in the fragment
            // manager.
            AboutDialogFragment aboutDialogFragment = new AboutDialogFragment();
            aboutDialogFragment.show(getSupportFragmentManager(), "about_dialog_fragment");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Entry point for raw URL strings from the scan result and the otpauthUrl extra; null is
     * ignored. The parsed provision key becomes the label to look up, so the lookup callback can
     * check for an existing token with that label. Both callbacks get DEFAULT_VALUE (0), while the
     * otpauth branch of handleIntent passes 1.
     */
    public void addFromUrl(String url) {
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        ParsedUri parsedUri = UriParser.parse(uri, new UriParseCallback(this, DEFAULT_VALUE));
        // When parse returns null, nothing is looked up.
        if (parsedUri != null) {
            String label = parsedUri.provision.key;
            TokenDatabase.getTokenDao().findByLabel(label, new TokenLookupCallback(this, parsedUri, DEFAULT_VALUE));
        }
    }

    /**
     * Keeps one instance per fragment class, tagged with the class name. An unknown class is built
     * through its no-argument constructor and added. It joins the back stack only if flContent
     * already holds a fragment, so the first fragment is never popped off. An existing instance
     * already on top is left alone; otherwise it is put over the current one with a back-stack
     * entry. Reflection failures are swallowed and leave the screen unchanged.
     */
    public void showFragment(Class cls) {
        try {
            FragmentManager manager = getSupportFragmentManager();
            Fragment f = manager.findFragmentByTag(cls.getName());
            if (f == null) {
                // Add this fragment to the content view
                f = (Fragment) cls.newInstance();
                BackStackRecord ft = new BackStackRecord(manager);
                ft.doAddOp(R.id.flContent, f, cls.getName(), 1);
                // Add the transaction to the back stack if a fragment is already shown
                if (manager.findFragmentById(R.id.flContent) != null) {
                    if (!ft.mAllowAddToBackStack) {
                        throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
                    }
                    // A set mAddToBackStack with a null mName records an unnamed back-stack entry,
                    // which popBackStack in onBackPressed later undoes.
                    ft.mAddToBackStack = true;
                    ft.mName = null;
                }
                ft.commit();
            } else {
                // Check if it's on top, if yes don't do anything
                if (manager.findFragmentById(R.id.flContent) == f) {
                    return;
                }
                // Otherwise replace the shown fragment with it
                BackStackRecord ft = new BackStackRecord(manager);
                ft.doAddOp(R.id.flContent, f, cls.getName(), 2);
                if (!ft.mAllowAddToBackStack) {
                    throw new IllegalStateException("This FragmentTransaction is not allowed to be added to the back stack.");
                }
                ft.mAddToBackStack = true;
                ft.mName = null;
                ft.commit();
            }
        }
        catch (IllegalAccessException | InstantiationException e) {
            //nop
        }
    }

    /**
     * Reads getIntent on each call, so it must run after setIntent when a new intent arrives.
     * Steps run in order: the push notification is dismissed, then extras are handled, then the
     * data URI; the data step may stop early to let the user pick an app.
     */
    public final void handleIntent() {
        Intent startup = getIntent();

        String action = startup.getAction();
        if (action != null && "nav_push_request".equals(action)) {
            // A missing notification_id yields -1, which is still passed to dismiss.
            int notificationId = getIntent().getIntExtra("notification_id", -1);
            NotificationHelper.dismiss(notificationId);
        }

        // Handle "extra" first
        if (startup.getExtras() != null) {
            String url = startup.getStringExtra("otpauthUrl");
            // An empty otpauthUrl is skipped like a missing one.
            if (url != null && !url.isEmpty()) {
                addFromUrl(url);
            }

            // show an error message passed in the intent
            String error = startup.getStringExtra("authenticator_error_message");
            // The error text is shown as given, in a dialog with no buttons, unlike
            // showErrorMessage.
            if (error != null) {
                new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(error)
                    .setIcon(R.drawable.ic_warning_black_36dp)
                    .create()
                    .show();
            }
        }

        // now handle the data
        Uri data = startup.getData();
        if (data != null) {
            PackageManager pkgMgr = getPackageManager();
            // When the intent lacks the APP_WAS_SELECTED flag and more than one activity matches
            // its action and data, a chooser dialog gets the matches and the intent, and handling
            // stops with the data still attached. With zero or one match, or once the flag is set,
            // handling goes on.
            boolean appWasSelected = getIntent().getBooleanExtra("APP_WAS_SELECTED", false);

            if (!appWasSelected) {
                //query activities that can handle this intent
                Intent intent = new Intent(getIntent().getAction(), getIntent().getData());
                // MATCH_ALL asks for every matching activity, not only those that declare the
                // default category.
                int flags = PackageManager.MATCH_ALL;

                List<ResolveInfo> queryResults = pkgMgr.queryIntentActivities(intent, flags);
                if (queryResults != null && queryResults.size() > 1) {
                    SelectAppDialogFragment dialog = new SelectAppDialogFragment(
                        pkgMgr.queryIntentActivities(intent, flags),
                        getIntent()
                    );
                    dialog.show(getSupportFragmentManager(), "select_authenticator_app_dialog_fragment");
                    return;
                }
            }

            // With the data cleared before parsing, a later handleIntent on this same intent
            // object skips the URI step.
            getIntent().setData(null);

            // otpauth links take the same parse-then-lookup path as addFromUrl but pass 1 to both
            // callbacks. HTTPS links count as provisioning links when the path contains provision-
            // or -ota-provision anywhere, for example /a/provision-x; other schemes and paths are
            // ignored.
            if ("otpauth".equalsIgnoreCase(data.getScheme())) {
                ParsedUri parsedUri = UriParser.parse(data, new UriParseCallback(this, 1));
                if (parsedUri != null) {
                    String label = parsedUri.provision.key;
                    TokenDatabase.getTokenDao().findByLabel(label, new TokenLookupCallback(this, parsedUri, 1));
                }

            } else if ("https".equalsIgnoreCase(data.getScheme()) &&
                (data.getPath().contains("provision-") || data.getPath().contains("-ota-provision"))) {
                    addFromOtaProvisionUri(data);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 1: {
                // Request code 1 carries the scan result in "SCAN_RESULT"; a missing intent
                // yields null, which addFromUrl ignores.
                if (resultCode == RESULT_OK) {
                    String result = intent != null ? intent.getStringExtra("SCAN_RESULT") : null;
                    addFromUrl(result);
                }
                break;
            }
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated otp_menu visible.
        getMenuInflater().inflate(R.menu.otp_menu, menu);
        return true;
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before handleIntent, which reads getIntent and not the parameter.
        setIntent(intent);
        handleIntent();
    }

    @Override
    public void onStart() {
        super.onStart();

        // On first start the container is empty and the account list becomes its root, added
        // without a back-stack entry; later starts find a fragment there and keep the current
        // screen.
        if (getSupportFragmentManager().findFragmentById(R.id.flContent) == null) {
            showFragment(AccountListFragment.class);
        }
    }

    public void addFromOtaProvisionUri(final Uri uri) {
        // The last path segment serves as the lookup label, so /x/y-ota-provision gives
        // y-ota-provision; OtaProvisionCallback also receives the full URI.
        String path = uri.getLastPathSegment();
        TokenDatabase.getTokenDao().findByLabel(path, new OtaProvisionCallback(this, uri, path));
    }

    /**
     * The resource is the format string; showErrorMessage fills it with params once.
     */
    public final void showErrorResource(int titleResId, int messageResId, Object... params) {
        String message = getString(messageResId);
        showErrorMessage(titleResId, message, params);
    }

    /**
     * params are applied through String.format, so a message of Token %s failed with param abc
     * shows Token abc failed; the single OK button only closes the dialog.
     */
    public final void showErrorMessage(int titleResId, String messageText, Object... params) {
        new AlertDialog.Builder(this)
            .setTitle(titleResId)
            .setMessage(String.format(messageText, params))
            .setIcon(R.drawable.ic_warning_black_36dp)
            .setPositiveButton(android.R.string.ok, null)
            .create()
            .show();
    }
}
