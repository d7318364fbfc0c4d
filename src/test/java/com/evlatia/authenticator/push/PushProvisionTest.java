/*
 * Checks registering the device for push from a provisioning link. The link is either opened as an
 * ACTION_VIEW intent or read from a QR code by the camera. The link's path picks the form of the
 * dialog: /push-ota-provision/<id> shows only the device name. /push-ota-provision/auth/<id> also
 * asks for a username and password. /otp-push-ota-provision/<id> also downloads an OTP account.
 * Each test saves the dialog and waits for the server's answer on the main looper. It then checks
 * either the stored PushAccountItem and the server's device record, or the error shown on a field.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.authenticator.push.activity.PushNavigationActivity;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.authenticator.push.model.PushAccountItem;
import com.evlatia.fido.u2f.task.ServerTasksTest;
import com.evlatia.fido.u2f.task.TaskListener;
import com.evlatia.robolectric.ShadowOpenedCamera;
import com.evlatia.robolectric.ShadowReadySurfaceView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jaredrummler.android.device.DeviceName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;
import java.util.List;

import stubs.authserver.AuthServer;
import stubs.authserver.MainLooper;

/**
 * Registering the device for push from a provisioning link opened or scanned on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PushProvisionTest extends ServerPushScreen {

    private void open(Class<? extends AppCompatActivity> screen, String link) {
        start(screen, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    private DialogFragment dialog() {
        // Null once the dialog is dismissed. Callers that check for null rely on this.
        return provisionDialog();
    }

    private EditText field(int id) {
        return dialog().getView().findViewById(id);
    }

    /**
     * The wait ends when the dialog is gone after a success, or when the save button is enabled
     * after an error. This relies on the button staying disabled while the post runs; otherwise
     * the wait would end at once.
     */
    private void saveAndWait() throws InterruptedException {
        dialog().getView().findViewById(R.id.save_button).performClick();
        MainLooper.idleUntil(() -> dialog() == null || dialog().getView().findViewById(R.id.save_button).isEnabled());
    }

    private static String error(EditText field) {
        // Returns null when the field has no error, so assertNull can check that none was set.
        return field.getError() == null ? null : field.getError().toString();
    }

    private static PushAccountItem onlyAccount() {
        // Asserts exactly one stored account, so a duplicate registration fails here.
        List<PushAccountItem> accounts = PushTokenDbHelper.getPushAccountList();
        assertEquals(1, accounts.size());
        return accounts.get(0);
    }

    @Test
    public void linkRegistersDeviceAndStoresPushAccount() throws Exception {
        server.addPushDevice("PD-1", "alice");
        open(OtpPushNavigationActivity.class, "https://localhost/push-ota-provision/PD-1");

        assertTrue(dialog().getDialog().isShowing());
        assertEquals("PD-1", ((TextView) dialog().getView().findViewById(R.id.device_id)).getText().toString());
        // The device name is filled in beforehand with DeviceName's name for the phone, and the
        // credential fields are hidden for a plain link.
        assertEquals(DeviceName.getDeviceName(), field(R.id.device_name).getText().toString());
        assertEquals(View.GONE, field(R.id.username).getVisibility());
        assertEquals(View.GONE, field(R.id.password).getVisibility());

        saveAndWait();

        assertNull(dialog());
        PushAccountItem account = onlyAccount();
        AuthServer.PushDevice device = server.pushDevice("PD-1");
        assertEquals("alice", account.getUsername());
        assertEquals(AuthServer.ACCOUNT, account.getTenantAccount());
        // The server host is taken from the link, and the tenant account from the server's answer.
        assertEquals("localhost", account.getServer());
        assertEquals("PD-1", account.getDeviceId());
        assertFalse(account.isRequireAuthentication());
        assertEquals(device.provisionToken(), account.getProvisionToken());
        // The server now holds the app's push token and the device name sent from the dialog.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.token());
        assertEquals(DeviceName.getDeviceName(), device.deviceName());
    }

    @Test
    @Config(shadows = { ShadowOpenedCamera.class, ShadowReadySurfaceView.class })
    @SuppressWarnings("deprecation")
    public void scannedLinkOpensTheSameDialog() throws Exception {
        server.addPushDevice("PD-3", "alice");
        // A back camera at id 0 and a granted CAMERA permission let the scanner open the camera
        // without asking.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        launchFromHome();
        PushRun.openDrawerItem(activity, R.id.nav_scan_qr_code);

        Camera camera = ShadowOpenedCamera.getLastOpened();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is drawn at exactly the preview size, so each matrix cell maps to one pixel.
        BitMatrix code = new QRCodeWriter().encode("https://localhost/push-ota-provision/PD-3",
                BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21 is a width×height luma plane followed by width×height/2 bytes of interleaved
        // chroma. A 640×480 preview, for example, gives 460800 bytes, of which 307200 are luma.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame is plain grey scale. The loop below then overwrites
        // only the luma plane.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and light modules luma 255, the strongest contrast
                // for the decoder.
                nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        Shadows.shadowOf(camera).invokePreviewCallback(nv21);
        // Decoding runs off the main thread, so the test waits until the dialog has been posted.
        MainLooper.idleUntil(() -> dialog() != null);

        assertEquals("PD-3", ((TextView) dialog().getView().findViewById(R.id.device_id)).getText().toString());
        saveAndWait();
        assertEquals("PD-3", onlyAccount().getDeviceId());
    }

    @Test
    public void authLinkChecksEmptyFieldsAndCredentials() throws Exception {
        server.addPushDevice("PD-2", "alice");
        open(OtpPushNavigationActivity.class, "https://localhost/push-ota-provision/auth/PD-2");
        assertEquals(View.VISIBLE, field(R.id.username).getVisibility());
        assertEquals(View.VISIBLE, field(R.id.password).getVisibility());

        // With the device name cleared, all three empty fields are flagged on one click, and
        // nothing is sent: the device still has no provision token.
        field(R.id.device_name).setText("");
        dialog().getView().findViewById(R.id.save_button).performClick();
        assertEquals(activity.getString(R.string.error_username_required), error(field(R.id.username)));
        assertEquals(activity.getString(R.string.error_password_required), error(field(R.id.password)));
        assertEquals(activity.getString(R.string.error_device_name_required), error(field(R.id.device_name)));
        assertNull(server.pushDevice("PD-2").provisionToken());

        field(R.id.device_name).setText("Work phone");
        field(R.id.username).setText("alice");
        field(R.id.password).setText("wrong");
        // A wrong password gives the error on the password field and stores no account. The dialog
        // stays open for a second try.
        saveAndWait();
        assertEquals(activity.getString(R.string.invalid_username_password), error(field(R.id.password)));
        assertTrue(PushTokenDbHelper.getPushAccountList().isEmpty());

        field(R.id.password).setText("secret");
        saveAndWait();
        assertNull(dialog());
        // An auth link makes the stored account require authentication, and the name typed in
        // replaces the one filled in beforehand.
        assertTrue(onlyAccount().isRequireAuthentication());
        assertEquals("Work phone", server.pushDevice("PD-2").deviceName());
    }

    @Test
    public void otherServerErrorShowsOnDeviceName() throws Exception {
        // UNKNOWN was never added to the server, so the server answers with DEVICE_NOT_FOUND.
        open(OtpPushNavigationActivity.class, "https://localhost/push-ota-provision/UNKNOWN");
        saveAndWait();
        // The server's message and code are both formatted into the error_storing_device_token
        // string.
        assertEquals(activity.getString(R.string.error_storing_device_token, "Device not found: UNKNOWN", AuthServer.DEVICE_NOT_FOUND),
                error(field(R.id.device_name)));
    }

    @Test
    public void dialogKeepsItsDeviceAcrossRotation() throws Exception {
        server.addPushDevice("PD-4", "alice");
        open(OtpPushNavigationActivity.class, "https://localhost/push-ota-provision/PD-4");
        // controller.get() returns the recreated activity. The field must be reassigned, or
        // dialog() and the assertions would use the destroyed one.
        controller.recreate();
        activity = controller.get();
        // Lets the restored dialog fragment be attached before it is read.
        PushRun.idle();
        assertEquals("PD-4", ((TextView) dialog().getView().findViewById(R.id.device_id)).getText().toString());
        saveAndWait();
        assertEquals("PD-4", onlyAccount().getDeviceId());
        assertEquals("localhost", onlyAccount().getServer());
    }

    @Test
    public void answerAfterCancelOrInTheBackgroundIsTakenWithoutCrash() throws Exception {
        open(OtpPushNavigationActivity.class, "https://localhost/push-ota-provision/UNKNOWN");
        // Kept before cancelling, because dialog() returns null afterwards and the field could no
        // longer be reached.
        EditText deviceName = field(R.id.device_name);
        dialog().getView().findViewById(R.id.save_button).performClick();
        // The post is still running when the dialog is cancelled. Its late error must be set on
        // the detached field without a crash.
        dialog().getView().findViewById(R.id.cancel_button).performClick();
        MainLooper.idleUntil(() -> deviceName.getError() != null);
        assertNull(dialog());
        controller.close();

        server.addPushDevice("PD-5", "alice");
        open(OtpPushNavigationActivity.class, "https://localhost/push-ota-provision/PD-5");
        dialog().getView().findViewById(R.id.save_button).performClick();
        // With the screen paused and stopped, the answer must still be stored, so the wait is on
        // the database and not on the dialog.
        controller.pause().stop();
        MainLooper.idleUntil(() -> !PushTokenDbHelper.getPushAccountList().isEmpty());
        assertEquals("PD-5", onlyAccount().getDeviceId());
    }

    @Test
    @Config(shadows = ServerTasksTest.ShadowPostFailingWithoutMessage.class, instrumentedPackages = "com.evlatia.lib.common.server")
    public void postFailingWithoutAMessageShowsOnDeviceName() throws Exception {
        // PD-4 is never added to the server here. The post fails under the configured shadow, and
        // the code becomes TaskListener.SERVER_ERROR.
        open(OtpPushNavigationActivity.class, "https://localhost/push-ota-provision/PD-4");
        saveAndWait();
        assertEquals(activity.getString(R.string.error_storing_device_token, "Unable to obtain response from server.",
                TaskListener.SERVER_ERROR), error(field(R.id.device_name)));
    }

    private void otpPushLinkDoesBoth(Class<? extends AppCompatActivity> screen, String deviceId) throws Exception {
        // The same id has both a 6-digit TOTP device and a push device, as the otp-push link
        // needs.
        server.addOathDevice(deviceId, AuthServer.OTP_TYPE_TOTP, 6);
        server.addPushDevice(deviceId, "alice");
        open(screen, "https://localhost/otp-push-ota-provision/" + deviceId);
        saveAndWait();
        // The OTP account can be stored after the dialog closes, so there is a separate wait for
        // it.
        MainLooper.idleUntil(() -> OtpAccountDbHelper.getOtpAccountList().size() == 1);

        assertEquals(deviceId, onlyAccount().getDeviceId());
        assertEquals(server.pushDevice(deviceId).provisionToken(), onlyAccount().getProvisionToken());
    }

    @Test
    public void otpPushLinkDownloadsOtpAccountAndRegistersPush() throws Exception {
        // The same link must work from both navigation screens.
        otpPushLinkDoesBoth(OtpPushNavigationActivity.class, "OP-1");
    }

    @Test
    public void otpPushLinkOnPushScreenDownloadsOtpAccountAndRegistersPush() throws Exception {
        otpPushLinkDoesBoth(PushNavigationActivity.class, "OP-2");
    }
}
