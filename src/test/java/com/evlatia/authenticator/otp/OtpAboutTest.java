/*
 * Opens About from three places: the drawer item of OtpPushNavigationActivity and the action_about
 * menu item of OtpNavigationActivity and of OtpAuthenticatorActivity. Each activity is closed
 * before the next one starts. The same helper checks the dialog every time, so all three entry
 * points must show the one dialog fragment tagged about_dialog_fragment.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.activity.OtpAuthenticatorActivity;
import com.evlatia.authenticator.otp.activity.OtpNavigationActivity;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** About shows the version name, from the drawer and from the menus; a tap closes it. */
@RunWith(RobolectricTestRunner.class)
public class OtpAboutTest extends FreshInstall {

    @Test
    public void aboutShowsVersionNameFromDrawerAndMenus() {
        ActivityController<OtpPushNavigationActivity> drawer = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        drawer.get().findViewById(R.id.nav_about).performClick();
        assertAboutShownAndClosed(drawer.get());
        drawer.close();

        ActivityController<OtpNavigationActivity> otpMenu = OtpScreens.start(OtpNavigationActivity.class, new Intent());
        shadowOf(otpMenu.get()).clickMenuItem(R.id.action_about);
        assertAboutShownAndClosed(otpMenu.get());
        otpMenu.close();

        ActivityController<OtpAuthenticatorActivity> mainMenu = OtpScreens.start(OtpAuthenticatorActivity.class, new Intent());
        shadowOf(mainMenu.get()).clickMenuItem(R.id.action_about);
        assertAboutShownAndClosed(mainMenu.get());
        mainMenu.close();
    }

    private static void assertAboutShownAndClosed(AppCompatActivity activity) {
        // Lets the dialog fragment's transaction commit, since findFragmentByTag does not see a
        // fragment that is still pending.
        OtpScreens.idle();
        DialogFragment about = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("about_dialog_fragment");
        assertTrue(about.getDialog().isShowing());
        // The shown version text must match the expected version name exactly.
        assertEquals("1.0.8116-otp", text(about.getView(), R.id.about_version));
        // A tap on the dialog's content view dismisses it, and idling again lets the removal
        // commit; after that the fragment is neither added nor found by its tag.
        about.getView().performClick();
        OtpScreens.idle();
        assertFalse(about.isAdded());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("about_dialog_fragment"));
    }
}
