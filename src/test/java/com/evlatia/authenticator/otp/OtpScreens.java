package com.evlatia.authenticator.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * What a user does and sees on the OTP screens, for the tests: open a link, answer a dialog, read
 * a row of the account list.
 */
public final class OtpScreens {

    /** RFC 4226 / RFC 6238 test secret "12345678901234567890" in base32. */
    public static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    private OtpScreens() {
    }

    /**
     * The account database outlives an activity as it does in the app's process, but not a test:
     * each test starts with a fresh install.
     */
    public static void freshInstall() {
        OtpAccountDbHelper helper = ReflectionHelpers.getStaticField(OtpAccountDbHelper.class, "mInstance");
        if (helper != null) {
            helper.close();
        }
        ReflectionHelpers.setStaticField(OtpAccountDbHelper.class, "mInstance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("OtpAccount.db");
    }

    /** A VIEW intent for the link, as a browser or another app sends it to this app. */
    public static Intent viewIntent(String link) {
        Context context = RuntimeEnvironment.getApplication();
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.getPackageName());
    }

    /** Starts the activity that the package manager picks for the intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startResolved(Intent intent) {
        Context context = RuntimeEnvironment.getApplication();
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        try {
            return start((Class<T>) Class.forName(name), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the device clock and runs what falls due. */
    public static void pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    public static AlertDialog latestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("a dialog is shown", dialog);
        return dialog;
    }

    /** Checks the dialog on top and taps its button (DialogInterface.BUTTON_...). */
    public static void answer(String title, int button) {
        AlertDialog dialog = latestDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    public static RecyclerView accountList(Activity activity) {
        return activity.findViewById(R.id.otp_account_list);
    }

    /** The list row at the adapter position, laid out on screen. */
    public static View row(Activity activity, int position) {
        RecyclerView list = accountList(activity);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        return holder.itemView;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
