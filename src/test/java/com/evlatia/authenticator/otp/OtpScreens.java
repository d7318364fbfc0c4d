/*
 * Gathers the helpers the OTP tests share: starting activities, draining the main looper, reading
 * dialogs, snackbars and account-list rows, resetting the account database and simulating a
 * camera. Activities start through start, which always drains the looper afterwards, so callers
 * see posted fragment work already done. On the camera side, giveCamera must run before a scanner
 * opens. showToCamera then builds one NV21 frame and re-delivers it to the last opened camera,
 * draining the looper each time, until the caller's condition holds. await and showToCamera share
 * the same 20 s deadline and 20 ms sleep-then-idle loop.
 */
package com.evlatia.authenticator.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.activity.OtpAuthenticatorActivity;
import com.evlatia.authenticator.otp.activity.OtpNavigationActivity;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.robolectric.ShadowOpenedCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What a user does and sees on the OTP screens, for the tests: open a link, answer a dialog, read
 * a row of the account list.
 */
public final class OtpScreens {

    /** RFC 4226 / RFC 6238 test secret "12345678901234567890" in base32. */
    public static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /** The screens that hold the OTP list: the launcher, the otp flavour's and the older one. */
    @SuppressWarnings("unchecked")
    public static final Class<? extends AppCompatActivity>[] SCREENS = new Class[] {
            OtpPushNavigationActivity.class, OtpNavigationActivity.class, OtpAuthenticatorActivity.class };

    private OtpScreens() {
    }

    /**
     * The account database outlives an activity as it does in the app's process, but not a test:
     * each test starts with a fresh install.
     */
    public static void freshInstall() {
        // Reads the database helper's static singleton by reflection; it is null when nothing has
        // opened the database yet.
        OtpAccountDbHelper helper = ReflectionHelpers.getStaticField(OtpAccountDbHelper.class, "mInstance");
        if (helper != null) {
            // The helper is closed before the file is deleted, so no open connection remains on
            // it.
            helper.close();
        }
        // Clearing the field makes the next use build a new helper over the new, empty database
        // instead of reusing the closed one.
        ReflectionHelpers.setStaticField(OtpAccountDbHelper.class, "mInstance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("OtpAccount.db");
    }

    /** A VIEW intent for the link, as a browser or another app sends it to this app. */
    public static Intent viewIntent(String link) {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage keeps resolution inside this app, so no other installed handler can take the
        // link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
    }

    /** Starts the activity that the package manager picks for the intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startResolved(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        // resolveActivity is called with no flags; the matched activity's class is then loaded so
        // Robolectric builds that exact class with the same intent.
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            return start((Class<T>) Class.forName(name), intent);
        } catch (ClassNotFoundException e) {
            // If the package manager names a class the test classpath lacks, the test fails, and
            // callers need not declare the checked exception.
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // setup takes the activity through create, start, post-create, resume and visible; the
        // idle after it runs the fragment transactions and other work those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    /** Opens the link with a VIEW intent addressed to the screen. */
    public static <T extends Activity> ActivityController<T> open(Class<T> screen, String link) {
        // setClass makes the intent explicit for the given screen while keeping the VIEW action
        // and the link data.
        return start(screen, viewIntent(link).setClass(RuntimeEnvironment.getApplication(), screen));
    }

    public static void idle() {
        // Runs the tasks due now on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the device clock and runs what falls due. */
    public static void pass(Duration duration) {
        // Unlike idle, this advances the looper clock, so delayed posts within the duration run.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog is null when no alert dialog was shown, so the test fails with a
        // readable message.
        assertNotNull("a dialog is shown", dialog);
        return dialog;
    }

    /** Checks the dialog on top and taps its button (DialogInterface.BUTTON_...). */
    public static void answer(String title, int button) {
        AlertDialog dialog = latestDialog();
        // The title check makes sure the button tapped belongs to the expected dialog and not to
        // some other dialog on top.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        // The click's follow-up work is posted, hence the idle.
        idle();
    }

    /** The fragment shown in the navigation screens' content area. */
    public static Fragment shown(AppCompatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
    }

    public static RecyclerView accountList(Activity activity) {
        return activity.findViewById(R.id.otp_account_list);
    }

    /** The list row at the adapter position, laid out on screen. */
    public static View row(Activity activity, int position) {
        RecyclerView list = accountList(activity);
        // Returns null for a position that is not laid out on screen, so the row must be visible,
        // not just present in the adapter.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        return holder.itemView;
    }

    public static String text(View view, int id) {
        // Assumes the view with that id is a TextView; any other type throws ClassCastException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the Snackbar shown last on the activity's screen, or null. */
    public static String snackbar(Activity activity) {
        List<View> found = new ArrayList<>();
        // The whole decor view is searched because the Snackbar may be attached anywhere under it.
        collect(activity.getWindow().getDecorView(), R.id.snackbar_text, found);
        // Children are visited in index order, so a later-added Snackbar comes after an earlier
        // one that is still attached; the last match is taken as the newest.
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    private static void collect(View view, int id, List<View> found) {
        // The search is depth-first: the view itself first, then each child in index order.
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** Waits (at most 20 s) for what a background thread or the auth server brings, idling the main looper. */
    public static void await(BooleanSupplier done) {
        // 20_000_000_000 ns is 20 s; nanoTime is used because it is monotonic.
        long deadline = System.nanoTime() + 20_000_000_000L;
        // The condition is checked before any sleep, so a condition that already holds returns at
        // once. Otherwise each round sleeps 20 ms and drains the looper, for roughly 1000 rounds
        // at most.
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("not there within 20 s");
            }
            sleep();
            idle();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- the camera

    /** A back-facing camera that the app may use. */
    public static void giveCamera() {
        // Without the grant the scanner would ask for the permission instead of opening the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The camera is registered as id 0, so a lookup for a back-facing camera finds it.
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Holds a QR code of the text before the camera last opened, frame after frame, until done
     * says the app has reacted.
     */
    public static void showToCamera(String qrText, BooleanSupplier done) {
        // ShadowOpenedCamera records the last camera the app opened; null means the scanner never
        // opened one.
        Camera camera = ShadowOpenedCamera.getLastOpened();
        assertNotNull("the scanner opened the camera", camera);
        // The frame is built once and re-sent on every round.
        byte[] frame = nv21Frame(qrText);
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("the app did not react to the QR code within 20 s");
            }
            // Hands the frame to the preview callback the app set on the camera, as a real preview
            // would.
            shadowOf(camera).invokePreviewCallback(frame);
            sleep();
            // Draining the looper after each frame lets results posted back to the main thread
            // change what done sees.
            idle();
        }
    }

    /** A 640x480 NV21 preview frame: the QR code black on white, no colour. */
    private static byte[] nv21Frame(String qrText) {
        // In the NV21 layout, width*height luma bytes are followed by interleaved VU chroma at
        // half resolution on both axes. For 640x480 that is 307200 luma bytes and 460800 bytes in
        // all.
        int width = 640;
        int height = 480;
        BitMatrix code;
        try {
            // A 400x400 bitmap leaves a white margin once placed in the 640x480 frame.
            code = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 400, 400);
        } catch (WriterException e) {
            throw new AssertionError(e);
        }
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma, so the whole frame is grey-scale; the next fill overwrites only
        // the luma plane with white (255).
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // The offsets 120 and 40 centre the code, since (640 - 400) / 2 = 120 and (480
                    // - 400) / 2 = 40. Dark modules therefore land in columns 120..519 and rows
                    // 40..439, all inside the luma plane.
                    frame[(y + 40) * width + x + 120] = 0;
                }
            }
        }
        return frame;
    }
}
