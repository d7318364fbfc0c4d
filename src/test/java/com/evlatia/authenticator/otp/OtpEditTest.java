/*
 * Exercises the per-row edit bar of the push navigation screen. The bar copies a code to the
 * clipboard, renames an account through a dialog fragment and deletes one through another. All
 * changes must survive a restart of the screen. Accounts are saved first by resolving otpauth VIEW
 * intents and accepting Save Account?, then the screen is started again with a plain intent to
 * work on the stored list. A second test checks that recreating the activity drops both dialog
 * fragments.
 */
package com.evlatia.authenticator.otp;

import static com.evlatia.authenticator.otp.OtpScreens.RFC_SECRET;
import static com.evlatia.authenticator.otp.OtpScreens.answer;
import static com.evlatia.authenticator.otp.OtpScreens.row;
import static com.evlatia.authenticator.otp.OtpScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.dialog.DeleteAccountDialogFragment;
import com.evlatia.authenticator.otp.dialog.EditAccountNameDialogFragment;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** A long press on a row shows its edit bar: copy the code, rename, delete. */
@RunWith(RobolectricTestRunner.class)
public class OtpEditTest extends FreshInstall {

    @Test
    public void editBarCopiesRenamesAndDeletes() {
        // alice and bob are saved through separate resolved intents, so the list holds two rows
        // with alice first.
        for (String link : new String[] {
                "otpauth://hotp/Example:alice?secret=" + RFC_SECRET,
                "otpauth://hotp/Example:bob?secret=" + RFC_SECRET }) {
            ActivityController<?> linkOpened = OtpScreens.startResolved(OtpScreens.viewIntent(link));
            answer("Save Account?", DialogInterface.BUTTON_POSITIVE);
            linkOpened.close();
        }
        // A fresh start with an empty intent shows the stored accounts without any link to handle.
        ActivityController<OtpPushNavigationActivity> controller = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        OtpPushNavigationActivity activity = controller.get();
        View row = row(activity, 0);
        assertEquals("alice", text(row, R.id.account_name));
        View editBar = row.findViewById(R.id.account_edit_button_bar);
        assertFalse(editBar.isShown());

        // long press shows the bar; touching the row again hides it
        assertTrue(row.performLongClick());
        assertTrue(editBar.isShown());
        // A plain down event at (5, 5) inside the row is enough to hide the bar again.
        row.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(editBar.isShown());

        // copy: the code without its space
        row.findViewById(R.id.refresh_hotp).performClick();
        // The first refresh of a new account gives the counter-0 code, shown with a space after
        // three digits.
        assertEquals("755 224", text(row, R.id.token_value));
        // The touch hid the bar, so it is shown again before pressing copy.
        row.performLongClick();
        row.findViewById(R.id.copy_token).performClick();
        OtpScreens.idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the digits without the display space.
        assertEquals("755224", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Value copied to clipboard for 'alice'.", OtpScreens.snackbar(activity));

        // rename: dialog, list, database
        row.findViewById(R.id.edit_account_name).performClick();
        OtpScreens.idle();
        // The helper fails unless a fragment with this tag exists and its dialog is showing.
        DialogFragment rename = dialog(activity, "edit_account_name_dialog_fragment");
        assertTrue(rename instanceof EditAccountNameDialogFragment);
        // The rename dialog shows the issuer from the link and starts with the current name in the
        // edit field.
        assertEquals("Example", text(rename.getView(), R.id.issuer_name));
        EditText name = rename.getView().findViewById(R.id.account_name_edit);
        assertEquals("alice", name.getText().toString());
        name.setText("alice at work");
        rename.getView().findViewById(R.id.account_name_save_button).performClick();
        OtpScreens.idle();
        // Row 0 is looked up again after idling, because the list may have rebound its views.
        assertEquals("alice at work", text(row(activity, 0), R.id.account_name));

        // delete: dialog naming the account, then gone from list and database
        row = row(activity, 1);
        row.performLongClick();
        row.findViewById(R.id.delete_otp_account).performClick();
        OtpScreens.idle();
        DialogFragment delete = dialog(activity, "delete_account_dialog_fragment");
        assertTrue(delete instanceof DeleteAccountDialogFragment);
        assertEquals("Example", text(delete.getView(), R.id.issuer_name));
        assertEquals("bob", text(delete.getView(), R.id.account_name));
        delete.getView().findViewById(R.id.delete_button).performClick();
        OtpScreens.idle();
        assertEquals(1, OtpScreens.accountList(activity).getAdapter().getItemCount());
        controller.close();

        // The restarted screen reads storage again, so one row named alice at work shows that both
        // the rename and the delete were stored.
        controller = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        assertEquals(1, OtpScreens.accountList(controller.get()).getAdapter().getItemCount());
        assertEquals("alice at work", text(row(controller.get(), 0), R.id.account_name));
        controller.close();
    }

    @Test
    public void rotationClosesTheRenameAndDeleteDialogs() {
        ActivityController<?> linkOpened = OtpScreens.startResolved(OtpScreens.viewIntent("otpauth://hotp/Example:alice?secret=" + RFC_SECRET));
        answer("Save Account?", DialogInterface.BUTTON_POSITIVE);
        linkOpened.close();
        ActivityController<OtpPushNavigationActivity> controller = OtpScreens.start(OtpPushNavigationActivity.class, new Intent());
        // buttons and tags are parallel arrays: each edit button, and the tag its dialog fragment
        // is added under.
        int[] buttons = { R.id.edit_account_name, R.id.delete_otp_account };
        String[] tags = { "edit_account_name_dialog_fragment", "delete_account_dialog_fragment" };
        for (int i = 0; i < buttons.length; i++) {
            // The row is fetched from the current activity each round, because recreate replaced
            // the previous instance.
            View row = row(controller.get(), 0);
            row.performLongClick();
            row.findViewById(buttons[i]).performClick();
            OtpScreens.idle();
            // Recreation happens while the dialog is open. Afterwards no fragment with its tag may
            // remain, and the account must be unchanged.
            controller.recreate();
            OtpScreens.idle();
            assertNull(tags[i], controller.get().getSupportFragmentManager().findFragmentByTag(tags[i]));
            assertEquals("alice", text(row(controller.get(), 0), R.id.account_name));
        }
        controller.close();
    }

    private static DialogFragment dialog(OtpPushNavigationActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }
}
