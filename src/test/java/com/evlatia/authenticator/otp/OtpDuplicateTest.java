/*
 * Checks, on every screen in OtpScreens.SCREENS, what saving an otpauth HOTP link does when its
 * label is already stored. The same secret twice only produces a snackbar. A new secret under the
 * same label raises a Duplicate Account dialog, and its positive answer replaces the stored
 * account. save opens a link and accepts Save Account?, while assertOneRowWithCode checks that a
 * single row remains and what its next refresh shows.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.RFC_SECRET;
import static com.evlatia.authenticator.otp.OtpScreens.answer;
import static com.evlatia.authenticator.otp.OtpScreens.row;
import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evlatia.authenticator.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The same account again, and the same label with a new secret. */
@RunWith(RobolectricTestRunner.class)
public class OtpDuplicateTest extends FreshInstall {

    /**
     * The label Example:alice gives the account name alice, and each use appends a secret.
     */
    private static final String LINK = "otpauth://hotp/Example:alice?secret=";

    @Test
    public void sameAccountExistsAndNewSecretReplacesIt() {
        for (Class<? extends Activity> screen : OtpScreens.SCREENS) {
            OtpScreens.freshInstall();
            // The first save only seeds the account, so its controller is closed at once.
            save(screen, LINK + RFC_SECRET).close();

            // Saving the identical link again must leave the list alone and report the existing
            // account by name.
            ActivityController<? extends Activity> controller = save(screen, LINK + RFC_SECRET);
            assertEquals(screen.getSimpleName(), "Account alice is already saved.", OtpScreens.snackbar(controller.get()));
            controller.close();

            // Same label with a different secret: after Save Account? is accepted, the Duplicate
            // Account dialog appears, and its positive button replaces the account.
            controller = save(screen, LINK + "JBSWY3DPEHPK3PXP");
            answer("Duplicate Account", DialogInterface.BUTTON_POSITIVE);
            assertOneRowWithCode(screen, controller.get(), "282 760");
            controller.close();

            // A new start reads from storage, and the refresh then gives the following code rather
            // than the one already shown, so the replaced account and its counter were both
            // stored.
            controller = OtpScreens.start(screen, new Intent());
            assertOneRowWithCode(screen, controller.get(), "996 554");
            controller.close();
        }
    }

    /** Opens the link on the screen and saves the account it holds. */
    private static ActivityController<? extends Activity> save(Class<? extends Activity> screen, String link) {
        // Opens the screen with the link, then accepts the Save Account? dialog the link raises.
        ActivityController<? extends Activity> controller = OtpScreens.open(screen, link);
        answer("Save Account?", DialogInterface.BUTTON_POSITIVE);
        return controller;
    }

    /** One row for alice, whose next code comes from the new secret. */
    private static void assertOneRowWithCode(Class<?> screen, Activity activity, String code) {
        // The screen name is the assertion message, so a failure names the screen it came from.
        assertEquals(screen.getSimpleName(), 1, OtpScreens.accountList(activity).getAdapter().getItemCount());
        View row = row(activity, 0);
        assertEquals("alice", text(row, R.id.account_name));
        row.findViewById(R.id.refresh_hotp).performClick();
        assertEquals(screen.getSimpleName(), code, text(row, R.id.token_value));
    }
}
