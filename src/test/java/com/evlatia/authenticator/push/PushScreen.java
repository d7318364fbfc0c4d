/*
 * Base for the push screen tests, where each test starts one screen through start, which keeps the
 * controller and activity in fields that the other helpers and close then read. registerForPush
 * and launchFromHome both go through start, so the last screen started is the one that close shuts
 * down. provisionDialog looks the dialog up on that same activity. PushRun.freshProcess runs
 * before every test and again after the screen is closed.
 */
package com.evlatia.authenticator.push;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.authserver.MainLooper;

/**
 * A test on one of the app's screens, in a fresh process; the screen is closed after the test.
 */
public abstract class PushScreen {

    /**
     * Null until start runs; JUnit makes a new instance for each test, so this field never carries
     * over from an earlier test.
     */
    protected ActivityController<? extends AppCompatActivity> controller;
    protected AppCompatActivity activity;

    @Before
    public void freshProcess() throws Exception {
        PushRun.freshProcess();
    }

    @After
    public void close() throws Exception {
        // A test that fails before it starts any screen leaves controller null, and close must
        // still reach freshProcess below.
        if (controller != null) {
            controller.close();
        }
        PushRun.freshProcess();
    }

    /** Starts screen with intent, as the system starts it, and runs what it posts. */
    protected AppCompatActivity start(Class<? extends AppCompatActivity> screen, Intent intent) {
        // Robolectric's setup takes the activity through create, start and resume and makes it
        // visible, as a real launch does.
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        // Lets the work the screen posted while starting up run before the caller looks at it.
        PushRun.idle();
        return activity;
    }

    /**
     * Registers this device for push as a user does: opens the provisioning link, types the
     * username and password when given, saves and waits for the dialog to close.
     */
    protected void registerForPush(String link, String username, String password) throws InterruptedException {
        start(OtpPushNavigationActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // The link is expected to open the provisioning dialog; if provisionDialog returns null,
        // getView throws a NullPointerException here.
        View dialog = provisionDialog().getView();
        // A null username leaves both fields untouched; the password is only typed together with a
        // username.
        if (username != null) {
            ((EditText) dialog.findViewById(R.id.username)).setText(username);
            ((EditText) dialog.findViewById(R.id.password)).setText(password);
        }
        dialog.findViewById(R.id.save_button).performClick();
        // Returns once no fragment is left under the dialog's tag, so the caller sees the screen
        // after saving.
        MainLooper.idleUntil(() -> provisionDialog() == null);
    }

    protected DialogFragment provisionDialog() {
        // Returns null when no fragment holds this tag; the cast fails if a fragment that is not a
        // DialogFragment holds it.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("provision_push_device_dialog_fragment");
    }

    /** The launcher screen, started as the home screen starts it. */
    protected AppCompatActivity launchFromHome() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent comes from the manifest's launcher entry, the same one the home screen uses.
        return start(OtpPushNavigationActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }
}
