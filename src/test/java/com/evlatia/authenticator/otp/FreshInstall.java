/*
 * Base for tests that need an empty account store: OtpScreens.freshInstall runs both before and
 * after each test of a subclass.
 */
package com.evlatia.authenticator.otp;

import org.junit.After;
import org.junit.Before;

/**
 * Each test starts on a fresh install and leaves none of its accounts to the tests after it: the
 * app keeps its account database helper for the whole process, which under Robolectric outlives a
 * test.
 */
public abstract class FreshInstall {

    @Before
    public void installFresh() {
        OtpScreens.freshInstall();
    }

    @After
    public void uninstall() {
        OtpScreens.freshInstall();
    }
}
