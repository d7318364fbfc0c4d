/*
 * Checks the codes shown for accounts saved from otpauth links against the RFC test vectors. A
 * TOTP account on the push screen is checked as the clock moves, and a HOTP account on every
 * screen across refreshes and restarts. SystemClock.setCurrentTimeMillis sets the time that the
 * instrumented model and list packages read. OtpScreens.pass lets the screen's scheduled updates
 * run. phase reads the countdown's private field to check how much of the 30-second step is left.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.RFC_SECRET;
import static com.evlatia.authenticator.otp.OtpScreens.answer;
import static com.evlatia.authenticator.otp.OtpScreens.row;
import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.ui.view.CountdownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Accounts added from otpauth links opened with a VIEW intent. The device clock is Robolectric's,
 * which the code's System.currentTimeMillis() reads once its packages are instrumented.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.evlatia.authenticator.otp.model", "com.evlatia.authenticator.otp.list"})
public class OtpLinkTest extends FreshInstall {

    @Test
    public void totpLinkSavesAccountWhoseCodesFollowRfc6238() {
        // The clock is set to 59 s before the link is opened, so the first code shown already
        // belongs to that time.
        SystemClock.setCurrentTimeMillis(59_000L);
        ActivityController<Activity> controller = OtpScreens.startResolved(OtpScreens.viewIntent(
                "otpauth://totp/Example:alice@example.com?secret=" + RFC_SECRET + "&issuer=Example&digits=8"));
        // The VIEW intent resolves to the push screen.
        assertEquals(OtpPushNavigationActivity.class, controller.get().getClass());
        answer("Save Account?", DialogInterface.BUTTON_POSITIVE);

        View row = row(controller.get(), 0);
        assertEquals("Example", text(row, R.id.issuer_name));
        assertEquals("alice@example.com", text(row, R.id.account_name));
        // Eight digits are grouped 3, 3 and 2.
        assertEquals("942 870 82", text(row, R.id.token_value));

        // RFC 6238 appendix B, SHA1: the code follows the clock, and the countdown with it
        SystemClock.setCurrentTimeMillis(1_111_111_109_000L);
        // Passing 100 ms after each clock change lets the row's scheduled update pick up the new
        // time.
        OtpScreens.pass(Duration.ofMillis(100));
        assertEquals("070 818 04", text(row, R.id.token_value));
        double phase = phase(row);
        // Phase is the share of the 30 s step still to run. 1_111_111_109 s is 29 s past a
        // multiple of 30, so 1 s of 30 is left.
        assertEquals(1 / 30.0, phase, 0.01);
        SystemClock.setCurrentTimeMillis(1_111_111_111_000L);
        OtpScreens.pass(Duration.ofMillis(100));
        assertEquals("140 504 71", text(row, R.id.token_value));
        // Two seconds later the time is 1 s into the next step, so 29 of 30 s remain and the code
        // has changed.
        assertEquals(29 / 30.0, phase(row), 0.01);
        SystemClock.setCurrentTimeMillis(1_234_567_890_000L);
        OtpScreens.pass(Duration.ofMillis(100));
        assertEquals("890 059 24", text(row, R.id.token_value));
        SystemClock.setCurrentTimeMillis(2_000_000_000_000L);
        OtpScreens.pass(Duration.ofMillis(100));
        assertEquals("692 790 37", text(row, R.id.token_value));
        controller.close();
    }

    /**
     * RFC 4226 appendix D: the account from a link with counter=5 shows the code for counter 5 on
     * the first refresh, then 6; the counter is kept across restarts of the screen.
     */
    @Test
    public void hotpLinkRefreshGivesCodeForEachCounterInTurn() {
        // Each screen starts from a fresh install, so the row checked is always the only one.
        for (Class<? extends Activity> screen : OtpScreens.SCREENS) {
            OtpScreens.freshInstall();
            ActivityController<? extends Activity> controller =
                    OtpScreens.open(screen, "otpauth://hotp/Example:bob?secret=" + RFC_SECRET + "&counter=5");
            answer("Save Account?", DialogInterface.BUTTON_POSITIVE);
            // Before its first refresh, a HOTP row shows only the placeholder.
            assertEquals("_ _ _ _ _ _", text(row(controller.get(), 0), R.id.token_value));
            controller.close();

            // The account is read after a restart of the screen, so it comes from storage.
            controller = OtpScreens.start(screen, new Intent());
            View row = row(controller.get(), 0);
            assertEquals(screen.getSimpleName(), "Example", text(row, R.id.issuer_name));
            assertEquals("bob", text(row, R.id.account_name));
            // A HOTP row does not show the countdown.
            assertFalse(row.findViewById(R.id.countdown_timer).isShown());
            row.findViewById(R.id.refresh_hotp).performClick();
            assertEquals(screen.getSimpleName(), "254 676", text(row, R.id.token_value));
            // The second refresh follows 3 s later and moves on to the counter-6 code.
            OtpScreens.pass(Duration.ofSeconds(3));
            row.findViewById(R.id.refresh_hotp).performClick();
            assertEquals("287 922", text(row, R.id.token_value));
            // 118 s after that refresh, the code is still displayed.
            OtpScreens.pass(Duration.ofSeconds(118));
            assertEquals("shown 120 s from its own refresh", "287 922", text(row, R.id.token_value));
            controller.close();

            // A third start continues with the counter-7 code, so the counter advanced by the
            // refreshes was stored.
            controller = OtpScreens.start(screen, new Intent());
            row = row(controller.get(), 0);
            row.findViewById(R.id.refresh_hotp).performClick();
            assertEquals("162 583", text(row, R.id.token_value));
            controller.close();
        }
    }

    private static double phase(View row) {
        CountdownView countdown = row.findViewById(R.id.countdown_timer);
        assertTrue(countdown.isShown());
        // mPhase is private, so it is read by reflection after the countdown is required to be
        // visible.
        return ReflectionHelpers.getField(countdown, "mPhase");
    }
}
