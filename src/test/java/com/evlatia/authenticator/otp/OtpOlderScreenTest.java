/*
 * Covers OtpAuthenticatorActivity, whose floating button opens the add-account bottom sheet with a
 * scan choice and a download choice. Scanning is driven by registering a scanner activity with the
 * package manager and feeding its result back. Without a scanner, the app shows its own offer
 * dialog instead. Downloading starts OtaProvisionAccountActivity, which after success starts the
 * list screen with an intent that the test passes to a new controller.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.RFC_SECRET;
import static com.evlatia.authenticator.otp.OtpScreens.answer;
import static com.evlatia.authenticator.otp.OtpScreens.row;
import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.activity.OtaProvisionAccountActivity;
import com.evlatia.authenticator.otp.activity.OtpAuthenticatorActivity;
import com.evlatia.authenticator.otp.bottomsheet.AddAccountBottomSheetFragment;
import com.evlatia.authenticator.otp.dialog.DownloadScannerDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.authserver.AuthServer;

/**
 * The older screen's + button opens the add sheet: scan through an external scanner app, or
 * download through OtaProvisionAccountActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OtpOlderScreenTest extends WithAuthServer {

    /**
     * The action the app uses to ask a scanner app for a QR code.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    @Test
    public void scanThroughScannerAppAddsAccount() {
        // Registering this component and its intent filter makes the SCAN intent resolvable, so
        // the app sends it instead of taking the no-scanner path.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(scanner, new IntentFilter(SCAN));
        ActivityController<OtpAuthenticatorActivity> controller = OtpScreens.start(OtpAuthenticatorActivity.class, new Intent());
        OtpAuthenticatorActivity activity = controller.get();

        View sheet = openAddSheet(activity);
        sheet.findViewById(R.id.scan_qr_code).performClick();
        // The started intent is captured rather than run, and its extras ask for QR mode and no
        // scan history.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SCAN, scan.getAction());
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
        assertFalse(scan.getBooleanExtra("SAVE_HISTORY", true));

        // The result is handed back as if the scanner had decoded this otpauth link.
        Intent result = new Intent().putExtra("SCAN_RESULT", "otpauth://totp/Example:gina?secret=" + RFC_SECRET);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        // No Save Account? dialog is answered here, yet the scanned account is in the list right
        // after idling.
        OtpScreens.idle();
        assertEquals("gina", text(row(activity, 0), R.id.account_name));
        assertEquals("Added account gina.", OtpScreens.snackbar(activity));
        controller.close();
    }

    @Test
    public void withoutScannerAppDialogOffersIt() {
        // With activity checks on, starting an activity that nothing resolves throws instead of
        // succeeding, so the scan falls back to the offer dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityController<OtpAuthenticatorActivity> controller = OtpScreens.start(OtpAuthenticatorActivity.class, new Intent());
        OtpAuthenticatorActivity activity = controller.get();

        openAddSheet(activity).findViewById(R.id.scan_qr_code).performClick();
        OtpScreens.idle();
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("download_scanner_dialog_fragment");
        assertTrue(offer instanceof DownloadScannerDialogFragment);
        Dialog dialog = offer.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No barcode scanner", shadowOf((android.app.AlertDialog) dialog).getTitle().toString());
        controller.close();
    }

    @Test
    public void downloadScreenReturnsAccountToList() {
        AuthServer.OathDevice device = server.addOathDevice("OLD-DEV-1", "1", 6);
        ActivityController<OtpAuthenticatorActivity> controller = OtpScreens.start(OtpAuthenticatorActivity.class, new Intent());
        openAddSheet(controller.get()).findViewById(R.id.cloud_download).performClick();
        // Download starts OtaProvisionAccountActivity, and its intent is captured here.
        Intent download = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(OtaProvisionAccountActivity.class.getName(), download.getComponent().getClassName());

        // The captured intent starts the form, so the form sees what the list screen sent.
        ActivityController<OtaProvisionAccountActivity> form = OtpScreens.start(OtaProvisionAccountActivity.class, download);
        OtpDownloadTest.fillInAndDownload(form.get(), "localhost", "OLD-DEV-1");
        // The form reports success by starting the list screen, and await polls until that start
        // appears.
        OtpScreens.await(() -> shadowOf(form.get()).peekNextStartedActivity() != null);
        Intent back = shadowOf(form.get()).getNextStartedActivity();
        assertEquals(OtpAuthenticatorActivity.class.getName(), back.getComponent().getClassName());

        // The returned intent carries the downloaded account into a new list activity, which asks
        // before saving it.
        ActivityController<OtpAuthenticatorActivity> list = OtpScreens.start(OtpAuthenticatorActivity.class, back);
        answer("Save Account?", DialogInterface.BUTTON_POSITIVE);
        assertEquals(device.serialNumber(), text(row(list.get(), 0), R.id.account_name));
        list.close();
        form.close();
        controller.close();
    }

    @Test
    public void downloadEndingAfterRotationLeavesTheFormOpen() {
        server.addOathDevice("OLD-DEV-2", "1", 6);
        ActivityController<OtaProvisionAccountActivity> form = OtpScreens.start(OtaProvisionAccountActivity.class, new Intent());
        OtpDownloadTest.fillInAndDownload(form.get(), "localhost", "OLD-DEV-2");
        // The first instance's button is kept, because the download started from it ends after
        // recreate.
        View before = form.get().findViewById(R.id.download_button);
        form.recreate();
        // await polls the old instance's button until the download ends, and the recreated form's
        // button is then expected to be enabled.
        OtpScreens.await(before::isEnabled);
        assertTrue(form.get().findViewById(R.id.download_button).isEnabled());
        form.close();
    }

    private static View openAddSheet(OtpAuthenticatorActivity activity) {
        activity.findViewById(R.id.fab).performClick();
        OtpScreens.idle();
        // The sheet is found under the add_account string as its tag.
        AddAccountBottomSheetFragment sheet = (AddAccountBottomSheetFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.add_account));
        assertTrue(sheet.getDialog().isShowing());
        return sheet.getView();
    }
}
