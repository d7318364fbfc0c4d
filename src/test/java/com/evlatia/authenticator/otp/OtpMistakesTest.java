/*
 * Feeds the download form and otpauth links inputs the app refuses, and checks the exact message
 * each gives and that no account is stored. Form cases wait until the download button is enabled
 * again, which marks the end of an attempt, before reading the status line. Link cases run on
 * every screen in OtpScreens.SCREENS. assertRefused covers links rejected with an error dialog,
 * while the unknown provisioning link is reported in a snackbar.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.RFC_SECRET;
import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.fido.u2f.task.ServerTasksTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Harmless mistakes get the code's own messages, and nothing is saved. */
@RunWith(RobolectricTestRunner.class)
public class OtpMistakesTest extends WithAuthServer {

    @Test
    public void formReportsEmptyFieldsAndUnknownDevice() {
        ActivityController<OtpPushNavigationActivity> controller = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        OtpPushNavigationActivity activity = controller.get();
        activity.findViewById(R.id.btn_cloud_download).performClick();
        OtpScreens.idle();
        View form = activity.findViewById(android.R.id.content);

        // With an empty server name, only the trailing (-1) code of the status is checked, not the
        // text before it.
        OtpDownloadTest.fillInAndDownload(activity, "", "SOME-DEV");
        OtpScreens.await(() -> activity.findViewById(R.id.download_button).isEnabled());
        assertTrue(text(form, R.id.status_message).endsWith(" (-1)"));

        // An empty device id still gets the server's device-not-found message, and the empty id
        // leaves two spaces after the colon.
        OtpDownloadTest.fillInAndDownload(activity, "localhost", "");
        OtpScreens.await(() -> activity.findViewById(R.id.download_button).isEnabled());
        assertEquals("Device not found:  (9021)", text(form, R.id.status_message));

        OtpDownloadTest.fillInAndDownload(activity, "localhost", "NO-SUCH-DEV");
        OtpScreens.await(() -> activity.findViewById(R.id.download_button).isEnabled());
        assertEquals("Device not found: NO-SUCH-DEV (9021)", text(form, R.id.status_message));

        // This device exists on the server, yet its download ends in the unsupported type message.
        server.addOathDevice("ODD-TYPE-DEV", "99", 6);
        OtpDownloadTest.fillInAndDownload(activity, "localhost", "ODD-TYPE-DEV");
        OtpScreens.await(() -> activity.findViewById(R.id.download_button).isEnabled());
        assertEquals("Unsupported OAUTH type. (-1)", text(form, R.id.status_message));
        // None of the four attempts left an account in the list.
        assertEquals(0, OtpScreens.accountList(activity).getAdapter().getItemCount());
        controller.close();
    }

    /**
     * The shadow from ServerTasksTest makes the server post fail without a message, and the common
     * server package is instrumented so that the shadow applies there. The status then ends with
     * the -1 code.
     */
    @Test
    @Config(shadows = ServerTasksTest.ShadowPostFailingWithoutMessage.class, instrumentedPackages = "com.evlatia.lib.common.server")
    public void formReportsADownloadFailingWithoutAMessage() {
        ActivityController<OtpPushNavigationActivity> controller = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        OtpPushNavigationActivity activity = controller.get();
        activity.findViewById(R.id.btn_cloud_download).performClick();
        OtpScreens.idle();

        OtpDownloadTest.fillInAndDownload(activity, "localhost", "SOME-DEV");
        OtpScreens.await(() -> activity.findViewById(R.id.download_button).isEnabled());
        assertTrue(text(activity.findViewById(android.R.id.content), R.id.status_message).endsWith(" (-1)"));
        controller.close();
    }

    @Test
    public void linksReportMissingSecretTooManyDigitsAndUnknownDevice() {
        for (Class<? extends Activity> screen : OtpScreens.SCREENS) {
            // A link without a secret and a link asking for 11 digits are refused with different
            // messages.
            assertRefused(screen, "otpauth://totp/Example:hank?issuer=Example", "The account has no valid secret key.");
            assertRefused(screen, "otpauth://totp/Example:hank?secret=" + RFC_SECRET + "&digits=11",
                    "This is not a valid account QR code.");

            // The failure for an unknown device arrives asynchronously as a snackbar, so await
            // waits for its prefix before the full text is compared.
            ActivityController<? extends Activity> controller = OtpScreens.open(screen, "https://localhost/oath-ota-provision/NO-SUCH-DEV");
            OtpScreens.await(() -> OtpScreens.snackbar(controller.get()).startsWith("Could not"));
            // The snackbar embeds the server's status message after the device id.
            assertEquals(screen.getSimpleName(), "Could not download the account for device NO-SUCH-DEV: "
                    + "Device not found: NO-SUCH-DEV (9021)", OtpScreens.snackbar(controller.get()));
            assertEquals(0, OtpScreens.accountList(controller.get()).getAdapter().getItemCount());
            controller.close();
        }
    }

    /** The link gets the error dialog with the message, and no offer to save. */
    private static void assertRefused(Class<? extends Activity> screen, String link, String message) {
        // The reset makes latestDialog return this link's dialog rather than one left by the
        // previous link or screen.
        ShadowAlertDialog.reset();
        ActivityController<? extends Activity> controller = OtpScreens.open(screen, link);
        AlertDialog dialog = OtpScreens.latestDialog();
        assertEquals(screen.getSimpleName() + " " + link, "Error", shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        // Pressing the positive button closes the error dialog, and the list must then still be
        // empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        OtpScreens.idle();
        assertEquals(0, OtpScreens.accountList(controller.get()).getAdapter().getItemCount());
        controller.close();
    }
}
