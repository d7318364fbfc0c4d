/*
 * Drives the download of OATH accounts from the stub AuthServer held in the inherited server
 * field. Downloads go through the download form on two navigation screens and through https
 * provisioning links on every screen in OtpScreens.SCREENS. Each test registers a device on the
 * server first, then starts a screen through OtpScreens and acts on its views. It waits with
 * OtpScreens.await for the asynchronous download before reading the account list.
 * fillInAndDownload is the form step that other test classes share, and hotp recomputes the
 * expected code without the app's own code.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.answer;
import static com.evlatia.authenticator.otp.OtpScreens.row;
import static com.evlatia.authenticator.otp.OtpScreens.shown;
import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.activity.OtpNavigationActivity;
import com.evlatia.authenticator.otp.fragment.OtaProvisionAccountActivityFragmentPush;
import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.ByteBuffer;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import stubs.authserver.AuthServer;

/** An account downloaded from the auth server, through the form and through a link. */
@RunWith(RobolectricTestRunner.class)
public class OtpDownloadTest extends WithAuthServer {

    @Test
    public void formDownloadsAccountFromServer() throws Exception {
        // The device is registered before the screen starts, so the server can answer the download
        // later in the test.
        AuthServer.OathDevice device = server.addOathDevice("FORM-DEV-1", "0", 6);
        ActivityController<OtpPushNavigationActivity> controller = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        OtpPushNavigationActivity activity = controller.get();

        // Back leaves the form for the list, and the app stays open
        activity.findViewById(R.id.btn_cloud_download).performClick();
        // Fragment transactions run on the main looper, so it is idled before the shown fragment
        // is checked.
        OtpScreens.idle();
        assertTrue(shown(activity) instanceof OtaProvisionAccountActivityFragmentPush);
        // Back from the form returns to the account list rather than finishing the activity, which
        // the next two assertions check.
        activity.onBackPressed();
        OtpScreens.idle();
        assertTrue(shown(activity) instanceof OtpAuthenticatorFragment);
        assertFalse(activity.isFinishing());

        // The form is opened a second time, now through the navigation item rather than the
        // button.
        activity.findViewById(R.id.nav_cloud_download).performClick();
        OtpScreens.idle();
        fillInAndDownload(activity, "localhost", "FORM-DEV-1");
        // The status is read right after the click, before any idling, so it is the message set
        // while the download is still running.
        assertEquals("Downloading account for device FORM-DEV-1…", text(activity.findViewById(android.R.id.content), R.id.status_message));
        // Completion shows as the screen switching back to the list fragment, and await polls
        // until then.
        OtpScreens.await(() -> shown(activity) instanceof OtpAuthenticatorFragment);
        View row = row(activity, 0);
        assertEquals(AuthServer.RELYING_PARTNER, text(row, R.id.issuer_name));
        assertEquals(device.serialNumber(), text(row, R.id.account_name));
        // The first refresh must equal a code computed here with counter 0 from the secret the
        // server stored for the device.
        row.findViewById(R.id.refresh_hotp).performClick();
        assertEquals(hotp(device.secretKey(), 0), text(row, R.id.token_value));
        controller.close();

        // the otp flavour's screen: menu item Download
        ActivityController<OtpNavigationActivity> otpScreen = OtpScreens.start(OtpNavigationActivity.class, new Intent());
        OtpNavigationActivity otpActivity = otpScreen.get();
        // No fresh install happens between the two parts, so the account from FORM-DEV-1 is still
        // stored and the list is expected to reach two rows.
        server.addOathDevice("FORM-DEV-2", "1", 8);
        // This screen is reached through the options menu item rather than a download button.
        shadowOf(otpActivity).clickMenuItem(R.id.action_download);
        OtpScreens.idle();
        fillInAndDownload(otpActivity, "localhost", "FORM-DEV-2");
        OtpScreens.await(() -> OtpScreens.accountList(otpActivity).getAdapter().getItemCount() == 2);
        assertTrue(shown(otpActivity) instanceof OtpAuthenticatorFragment);
        otpScreen.close();
    }

    @Test
    public void provisioningLinkDownloadsAccountFromServer() {
        // Each screen class gets a fresh install and its own device, whose id includes the class
        // name so devices never clash on the shared server.
        for (Class<? extends Activity> screen : OtpScreens.SCREENS) {
            OtpScreens.freshInstall();
            String deviceId = "LINK-" + screen.getSimpleName();
            AuthServer.OathDevice device = server.addOathDevice(deviceId, "1", 6);
            String link = "https://localhost/oath-ota-provision/" + deviceId;
            // The push screen is reached by resolving a VIEW intent for the link, which also
            // checks that the link resolves to it. The other screens are opened with the link
            // directly.
            ActivityController<? extends Activity> controller = screen == OtpPushNavigationActivity.class
                    ? OtpScreens.startResolved(OtpScreens.viewIntent(link)) : OtpScreens.open(screen, link);
            Activity activity = controller.get();
            assertEquals(screen, activity.getClass());
            // Only OtpNavigationActivity asks before saving a downloaded account, so only there
            // the dialog is awaited and accepted.
            if (screen == OtpNavigationActivity.class) {
                OtpScreens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
                answer("Save Account?", DialogInterface.BUTTON_POSITIVE);
            }
            // The download runs asynchronously, and the list reaching one row marks the account as
            // saved.
            OtpScreens.await(() -> OtpScreens.accountList(activity).getAdapter().getItemCount() == 1);
            assertEquals(screen.getSimpleName(), device.serialNumber(), text(row(activity, 0), R.id.account_name));
            assertEquals("Added account " + device.serialNumber() + ".", OtpScreens.snackbar(activity));
            controller.close();
        }
    }

    /**
     * Fills in the server and device fields and presses download without idling, so each caller
     * decides how to wait for the outcome. OtpMistakesTest and OtpOlderScreenTest reuse it.
     */
    static void fillInAndDownload(Activity activity, String server, String deviceId) {
        ((EditText) activity.findViewById(R.id.server_name)).setText(server);
        ((EditText) activity.findViewById(R.id.device_id)).setText(deviceId);
        activity.findViewById(R.id.download_button).performClick();
    }

    /** RFC 4226's HOTP value, 6 digits, as the list shows it. */
    private static String hotp(String secretHex, long counter) throws Exception {
        // Applies the HOTP truncation directly: HMAC-SHA1 over the counter as 8 big-endian bytes,
        // then 4 bytes read at an offset taken from the low nibble of the last hash byte.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(secretHex), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int offset = hash[hash.length - 1] & 0xf;
        // Masking the sign bit keeps the 31-bit value non-negative before the modulo.
        int value = ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7fffffff;
        // Zero padding keeps six digits, then a space splits them 3 and 3. For example, a value of
        // 1_000_042 leaves 42, which becomes "000042" and then "000 042".
        String code = String.format("%06d", value % 1_000_000);
        return code.substring(0, 3) + " " + code.substring(3);
    }
}
