/*
 * Drives the QR scanner end to end in Robolectric. Each test opens a screen and reaches the
 * scanner by a button, a drawer item or a menu item. It then feeds the shadow camera a generated
 * QR frame through OtpScreens.showToCamera until the expected fragment or overlay label appears.
 * setUp supplies the camera and its permission before every test, and WithAuthServer supplies the
 * server that the provisioning links point at. Results are read back from the snackbar, the
 * account list rows and the scanner overlay, so each check follows what a user would see.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.RFC_SECRET;
import static com.evlatia.authenticator.otp.OtpScreens.row;
import static com.evlatia.authenticator.otp.OtpScreens.shown;
import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.fragment.OtpPushQrCodeScannerFragment;
import com.evlatia.authenticator.common.scanner.GraphicOverlay;
import com.evlatia.authenticator.otp.activity.OtpNavigationActivity;
import com.evlatia.authenticator.otp.fragment.OtpAuthenticatorFragment;
import com.evlatia.authenticator.otp.fragment.OtpQrCodeScannerFragment;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.robolectric.ShadowOpenedCamera;
import com.evlatia.robolectric.ShadowReadySurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;

import stubs.authserver.AuthServer;

/**
 * The in-app scanner, opened from the empty list's button, the drawer or the menu, reads the QR
 * code held before the camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowOpenedCamera.class, ShadowReadySurfaceView.class})
public class OtpScanTest extends WithAuthServer {

    @Before
    public void setUp() {
        // Grants CAMERA and registers a back-facing camera before every test; the permission test
        // below withdraws the grant itself.
        OtpScreens.giveCamera();
    }

    @Test
    public void scannedCodesAddAccountStartProvisioningOrAreRefused() {
        // The package manager resolves the launch intent rather than the test naming a class, so
        // the test follows whichever activity the manifest makes the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<AppCompatActivity> controller = OtpScreens.startResolved(launch);
        AppCompatActivity activity = controller.get();

        // otpauth link, from the empty list's button: the account is added and the list is back
        activity.findViewById(R.id.btn_scan_qr_code).performClick();
        // Draining the main looper lets the fragment transaction run, so the scanner is in the
        // content area before the assertion.
        OtpScreens.idle();
        assertTrue(shown(activity) instanceof OtpPushQrCodeScannerFragment);
        // The done condition keeps frames coming until the list fragment replaces the scanner,
        // which is how the app shows that it accepted the code.
        OtpScreens.showToCamera("otpauth://totp/Example:carol?secret=" + RFC_SECRET,
                () -> shown(activity) instanceof OtpAuthenticatorFragment);
        assertEquals("Added account carol.", OtpScreens.snackbar(activity));
        assertEquals("carol", text(row(activity, 0), R.id.account_name));
        // Every log line recorded so far is searched for the raw base32 secret, which covers the
        // whole scan-and-add path.
        assertTrue("the secret stays out of the log",
                ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(RFC_SECRET)));

        // OTA link, from the drawer: provisioning fetches the account from the server
        AuthServer.OathDevice device = server.addOathDevice("SCAN-DEV-1", "0", 6);
        // The server now knows device SCAN-DEV-1, so it can answer the provisioning link scanned
        // next.
        activity.findViewById(R.id.nav_scan_qr_code).performClick();
        OtpScreens.idle();
        OtpScreens.showToCamera("https://localhost/oath-ota-provision/SCAN-DEV-1",
                () -> shown(activity) instanceof OtpAuthenticatorFragment);
        // The snackbar appears as soon as the download starts; the account itself arrives later
        // from the server.
        assertEquals("Downloading account for device SCAN-DEV-1…", OtpScreens.snackbar(activity));
        // Provisioning finishes off the main thread, so the count is polled: one account from the
        // first scan plus this one gives 2.
        OtpScreens.await(() -> OtpScreens.accountList(activity).getAdapter().getItemCount() == 2);
        // Row 0 holds the downloaded account, named after the device serial, with the server's
        // relying partner as its issuer.
        assertEquals(device.serialNumber(), text(row(activity, 0), R.id.account_name));
        assertEquals(AuthServer.RELYING_PARTNER, text(row(activity, 0), R.id.issuer_name));

        // any other code: labelled as unsupported, nothing added, the scanner stays
        activity.findViewById(R.id.nav_scan_qr_code).performClick();
        OtpScreens.idle();
        // An unsupported code leaves the scanner in place, so the wait ends when the overlay draws
        // a label, not on a fragment change.
        OtpScreens.showToCamera("https://example.com/welcome", () -> overlayText(activity) != null);
        assertEquals("Unsupported QR Code.", overlayText(activity));
        assertTrue(shown(activity) instanceof OtpPushQrCodeScannerFragment);
        // The count is still 2, because the unsupported code added nothing.
        assertEquals(2, OtpScreens.accountList(activity).getAdapter().getItemCount());
        controller.close();
    }

    @Test
    public void otpScreenMenuScansAccount() {
        ActivityController<OtpNavigationActivity> controller = OtpScreens.start(OtpNavigationActivity.class, new Intent());
        OtpNavigationActivity activity = controller.get();
        // On this screen the toolbar item opens OtpQrCodeScannerFragment, a different scanner
        // class from the one the launcher uses.
        shadowOf(activity).clickMenuItem(R.id.action_qrcode);
        OtpScreens.idle();
        assertTrue(shown(activity) instanceof OtpQrCodeScannerFragment);
        // An hotp link with an issuer query parameter; the issuer then shows in the row's issuer
        // field.
        OtpScreens.showToCamera("otpauth://hotp/dave?secret=" + RFC_SECRET + "&issuer=Example",
                () -> shown(activity) instanceof OtpAuthenticatorFragment);
        assertEquals("Added account dave.", OtpScreens.snackbar(activity));
        assertEquals("dave", text(row(activity, 0), R.id.account_name));
        assertEquals("Example", text(row(activity, 0), R.id.issuer_name));
        controller.close();
    }

    /** Without the CAMERA permission the scanner asks for it, and opens the camera once it is granted. */
    @Test
    public void scannerAsksForCameraPermissionFirst() {
        // Denying CAMERA overrides the grant from setUp, so the scanner has to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityController<OtpPushNavigationActivity> controller = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        OtpPushNavigationActivity activity = controller.get();
        activity.findViewById(R.id.btn_scan_qr_code).performClick();
        OtpScreens.idle();
        // No camera may open before the permission is granted.
        assertNull(ShadowOpenedCamera.getLastOpened());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);

        // The grant is made before the result is delivered, so the app's own permission check
        // agrees with the result it is told. Robolectric does not deliver that result by itself,
        // hence the direct call below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // showToCamera asserts that a camera was opened, which proves that the grant led the
        // scanner to open it.
        OtpScreens.showToCamera("otpauth://totp/Example:frank?secret=" + RFC_SECRET,
                () -> shown(activity) instanceof OtpAuthenticatorFragment);
        assertEquals("frank", text(row(activity, 0), R.id.account_name));
        controller.close();
    }

    /** After a rotation the list fragment is made again from saved state; a new account still shows in it. */
    @Test
    public void accountScannedAfterRotationIsListed() {
        for (Class<? extends AppCompatActivity> screen : new Class[] {
                OtpPushNavigationActivity.class, OtpNavigationActivity.class }) {
            // Each screen starts from an empty database, so the new account is at row 0 and the
            // count is exactly 1.
            OtpScreens.freshInstall();
            ActivityController<? extends AppCompatActivity> controller = OtpScreens.start(screen, new Intent());
            // recreate destroys and rebuilds the activity as a rotation does, restoring fragments
            // from saved state.
            controller.recreate();
            OtpScreens.idle();
            // The controller now holds the new instance, so the activity is read only after
            // recreate.
            AppCompatActivity activity = controller.get();
            activity.findViewById(R.id.btn_scan_qr_code).performClick();
            OtpScreens.idle();
            OtpScreens.showToCamera("otpauth://totp/Example:erin?secret=" + RFC_SECRET,
                    () -> shown(activity) instanceof OtpAuthenticatorFragment);
            // The screen's name labels the failure, so the loop shows which screen broke.
            assertEquals(screen.getSimpleName(), 1, OtpScreens.accountList(activity).getAdapter().getItemCount());
            assertEquals("erin", text(row(activity, 0), R.id.account_name));
            controller.close();
        }
    }

    /** The label that the overlay draws over the camera preview, or null when it draws none. */
    private static String overlayText(Activity activity) {
        // Null while the scanner is not shown, which lets the caller's wait condition keep
        // polling.
        GraphicOverlay overlay = activity.findViewById(R.id.graphic_overlay);
        if (overlay == null) {
            return null;
        }
        // A 640x480 bitmap-backed canvas gives the overlay somewhere to draw; the shadow canvas
        // records each text draw call.
        Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        // Only the first text drawn is returned; when no text was drawn there is no label, hence
        // null.
        return shadow.getTextHistoryCount() == 0 ? null : shadow.getDrawnTextEvent(0).text;
    }
}
