package com.evlatia.authenticator.push;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A test on one of the app's screens, in a fresh process; the screen is closed after the test.
 */
public abstract class PushScreen {

    protected ActivityController<? extends AppCompatActivity> controller;
    protected AppCompatActivity activity;

    @Before
    public void freshProcess() throws Exception {
        PushRun.freshProcess();
    }

    @After
    public void close() throws Exception {
        if (controller != null) {
            controller.close();
        }
        PushRun.freshProcess();
    }

    /** Starts screen with intent, as the system starts it, and runs what it posts. */
    protected AppCompatActivity start(Class<? extends AppCompatActivity> screen, Intent intent) {
        controller = Robolectric.buildActivity(screen, intent).setup();
        activity = controller.get();
        PushRun.idle();
        return activity;
    }

    /** The launcher screen, started as the home screen starts it. */
    protected AppCompatActivity launchFromHome() {
        Application app = RuntimeEnvironment.getApplication();
        return start(OtpPushNavigationActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }
}
