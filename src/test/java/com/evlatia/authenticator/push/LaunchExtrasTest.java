/*
 * Starts the navigation activities with crafted intents, through PushScreen's start, and checks
 * what each one does with them. A bare VIEW link must not finish the screen, a notification action
 * opens the request history, and an error extra shows an alert. A sign-request extra is handed to
 * a FIDO U2F client that the test registers in the shadow package manager. The inherited
 * controller and activity fields hold the screen under test; a test that starts several screens
 * closes each one itself.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.activity.OtpAuthenticatorActivity;
import com.evlatia.authenticator.otp.activity.OtpNavigationActivity;
import com.evlatia.authenticator.otp.activity.OtpNavigationDrawerActivity;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.authenticator.push.activity.PushNavigationActivity;
import com.evlatia.authenticator.push.activity.PushRequestHistoryActivityFragment;
import com.google.android.gms.fido.u2f.api.common.SignRequestParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;

/**
 * What the navigation screens do with their launch intent's action and extras, and About from the
 * drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExtrasTest extends PushScreen {

    @Test
    public void linkWithoutPathOpensEachScreen() {
        // These are all the screens that may receive a VIEW link; a link with only a host must
        // leave each of them open.
        for (Class<?> screen : new Class<?>[] { OtpPushNavigationActivity.class, PushNavigationActivity.class,
                OtpNavigationActivity.class, OtpNavigationDrawerActivity.class, OtpAuthenticatorActivity.class }) {
            start(screen.asSubclass(AppCompatActivity.class), new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost")));
            // The screen's name labels which one finished.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
            controller.close();
            // Cleared after closing so that the shared field never holds a controller that is
            // already closed.
            controller = null;
        }
    }

    /** The FIDO U2F client, installed: it takes the sign requests. */
    private static void installFidoClient() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers the client activity and an intent filter matching its action, default category
        // and MIME type, so an implicit intent for that request resolves to it.
        ComponentName client = new ComponentName("com.evlatia.fido.u2f.client",
                "com.evlatia.fido.u2f.client.activity.FidoClientActivity");
        pm.addActivityIfNotPresent(client);
        IntentFilter filter = new IntentFilter("com.evlatia.FIDO_U2F_CLIENT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType throws a checked exception for a malformed MIME type; it is turned into
            // an AssertionError.
            filter.addDataType("application/fido-u2f-client+json");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(client, filter);
    }

    private static Intent signRequest() {
        // The challenge given here is the value that assertSignRequestLaunched later looks for in
        // the outgoing JSON.
        return new Intent().putExtra("SIGN_REQUEST_PARAMS", new SignRequestParams(7, 30,
                "https://portal.example", "Y2hhbGxlbmdl", Collections.singletonList("a2V5LWhhbmRsZQ")));
    }

    private static void assertSignRequestLaunched(Activity activity) {
        // The app must have started the client through an IntentSender for a result, with this
        // request code.
        assertEquals(17922, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // The Robolectric sender wraps a PendingIntent, and that PendingIntent's saved intent is
        // the one the app built.
        Intent sent = shadowOf(((RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest().intentSender)
                .getPendingIntent()).getSavedIntent();
        assertEquals("com.evlatia.FIDO_U2F_CLIENT", sent.getAction());
        // Only the challenge field is checked, by a substring match on the serialized JSON.
        assertTrue(sent.getStringExtra("fidoU2fJsonRequest").contains("\"challenge\":\"Y2hhbGxlbmdl\""));
    }

    @Test
    public void notificationTapOpensHistory() {
        // A launch with this action and no extras must land on the history fragment, with the
        // subtitle set.
        start(OtpPushNavigationActivity.class, new Intent("nav_push_request"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent)
                instanceof PushRequestHistoryActivityFragment);
        assertEquals(activity.getString(R.string.activity_subtitle), activity.getSupportActionBar().getSubtitle());
    }

    /**
     * With the launcher open, a link reaches it as on a fresh start: Android starts a standard
     * activity anew for the intent, and onCreate handles it.
     */
    @Test
    public void linkToRunningLauncherIsHandledAsOnAFreshStart() {
        launchFromHome();
        ActivityController<? extends AppCompatActivity> running = controller;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("otpauth://totp/Example:alice?secret=GEZDGNBVGY3TQOJQ"))
                .setPackage(activity.getPackageName());
        // Resolving the link as the system would confirms that the launcher activity takes it.
        ActivityInfo target = activity.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(OtpPushNavigationActivity.class.getName(), target.name);
        // LAUNCH_MULTIPLE is standard mode, in which Android creates a new instance for the
        // intent. Starting a second controller reproduces that, and onCreate sees the link.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, target.launchMode);
        start(OtpPushNavigationActivity.class, link);
        // The first instance is closed only after the new one has handled the link.
        running.close();
        assertEquals("Save Account?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void errorMessageExtraShowsAlert() {
        // The intent carries the error extra only, with no action.
        start(OtpPushNavigationActivity.class, new Intent().putExtra("authenticator_error_message", "Server said no."));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Server said no.", shadowOf(alert).getMessage().toString());
    }

    @Test
    public void signRequestGoesToFidoClient() {
        installFidoClient();
        assertSignRequestLaunched(start(OtpPushNavigationActivity.class, signRequest()));
    }

    @Test
    public void pushScreenShowsHistoryAndHandlesErrorAndSignRequest() {
        installFidoClient();
        // Both extras arrive in one intent: the push screen must show the error and still forward
        // the sign request.
        start(PushNavigationActivity.class,
                signRequest().putExtra("authenticator_error_message", "Server said no."));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flContent)
                instanceof PushRequestHistoryActivityFragment);
        assertEquals("Server said no.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertSignRequestLaunched(activity);
    }

    @Test
    public void aboutFromDrawerShowsVersionAndClosesOnTap() {
        launchFromHome();
        PushRun.openDrawerItem(activity, R.id.nav_about);
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about_dialog_fragment");
        assertTrue(about.getDialog().isShowing());
        assertEquals("1.0.8116-otp", ((TextView) about.getView().findViewById(R.id.about_version)).getText().toString());

        // A tap on the dialog's view closes it; the idle lets the fragment's removal finish before
        // the tag lookup.
        about.getView().performClick();
        PushRun.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about_dialog_fragment") == null);
    }
}
