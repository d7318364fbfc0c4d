package com.evlatia.authenticator.push;

import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.android.controller.ActivityController;

/**
 * A test on the launcher screen, started from the home screen in a fresh process and closed
 * after the test.
 */
public abstract class PushScreen {

    protected ActivityController<OtpPushNavigationActivity> controller;
    protected OtpPushNavigationActivity activity;

    @Before
    public void launch() throws Exception {
        controller = PushRun.launch();
        activity = controller.get();
    }

    @After
    public void close() throws Exception {
        controller.close();
        PushRun.freshProcess();
    }
}
