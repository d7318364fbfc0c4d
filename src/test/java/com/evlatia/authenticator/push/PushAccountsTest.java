/*
 * Registers push accounts with the server through ServerPushScreen's registerForPush, opens the
 * accounts list from the drawer and swipes the first row right to open the delete dialog. Deletion
 * is checked on both sides: the local push-token database and list, and the server's provision
 * token for the device. Because deletion goes through the server, the tests wait with
 * MainLooper.idleUntil before asserting. They wait for a snackbar, a field error or the delete
 * button becoming enabled again.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.authserver.AuthServer;
import stubs.authserver.MainLooper;

/**
 * The push accounts screen lists the accounts; a swipe deletes one on the server and here.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAccountsTest extends ServerPushScreen {

    private View firstAccountRow() {
        PushRun.openDrawerItem(activity, R.id.nav_manage_push_accounts);
        // Row 0 must be laid out on screen.
        return PushRun.row((RecyclerView) activity.findViewById(R.id.account_list), 0);
    }

    /** Drags the row right by more than its height and lets go. */
    private DialogFragment swipeRight(View row) {
        // The drag passes the row height by 60 pixels; for a 100 px row the finger ends at x =
        // 160.
        float far = 60 + row.getHeight();
        long t = SystemClock.uptimeMillis();
        // All events share the down time t and follow 10 ms apart: down at x = 10, a move to 50, a
        // move to the far point, then up there, with y fixed at 10.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, far, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, far, 10, 0));
        // Runs the posted swipe handling, so the dialog is added before the lookup.
        PushRun.idle();
        // Null when the swipe did not open the delete dialog.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("delete_account_dialog_fragment");
    }

    private String snackbar() {
        // findViewById returns the first match only, unlike OtpScreens.snackbar, which takes the
        // last.
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void swipeDeletesAccountOnServerAndHere() throws Exception {
        server.addPushDevice("PA-1", "alice");
        // Registered without credentials, so the deletion below needs no password.
        registerForPush("https://localhost/push-ota-provision/PA-1", null, null);

        View row = firstAccountRow();
        assertEquals("alice@" + AuthServer.ACCOUNT, ((TextView) row.findViewById(R.id.account)).getText().toString());
        assertEquals("PA-1", ((TextView) row.findViewById(R.id.token_id)).getText().toString());

        DialogFragment confirm = swipeRight(row);
        // An account registered without a password hides the password field.
        assertEquals(View.GONE, confirm.getView().findViewById(R.id.password).getVisibility());
        confirm.getView().findViewById(R.id.delete_button).performClick();
        // The delete request goes to the server, so the looper is idled until the result snackbar
        // appears.
        MainLooper.idleUntil(() -> snackbar() != null);

        assertEquals("Deleted push account alice@" + AuthServer.ACCOUNT + " on localhost.", snackbar());
        assertTrue(PushTokenDbHelper.getPushAccountList().isEmpty());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.account_list)).getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.empty_view).isShown());
        // The server side is cleared as well: the device no longer has a provision token.
        assertNull(server.pushDevice("PA-1").provisionToken());
    }

    @Test
    public void rotationClosesTheDeleteDialogAndKeepsTheAccount() throws Exception {
        server.addPushDevice("PA-3", "alice");
        registerForPush("https://localhost/push-ota-provision/PA-3", null, null);
        // The delete dialog is still open when recreate runs.
        swipeRight(firstAccountRow());
        controller.recreate();
        // recreate makes a new instance, so the field is reassigned; otherwise later lookups would
        // reach the destroyed one.
        activity = controller.get();
        PushRun.idle();
        // After the rotation the dialog is gone and nothing has been deleted.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("delete_account_dialog_fragment"));
        assertEquals(1, PushTokenDbHelper.getPushAccountList().size());
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.account_list)).getAdapter().getItemCount());
    }

    @Test
    public void accountRegisteredWithPasswordAsksForItBeforeDeleting() throws Exception {
        server.addPushDevice("PA-2", "alice");
        // The /auth/ provisioning link with credentials gives an account that needs its password
        // before it can be deleted.
        registerForPush("https://localhost/push-ota-provision/auth/PA-2", "alice", "secret");

        DialogFragment confirm = swipeRight(firstAccountRow());
        EditText password = confirm.getView().findViewById(R.id.password);
        View delete = confirm.getView().findViewById(R.id.delete_button);
        assertEquals(View.VISIBLE, password.getVisibility());

        delete.performClick();
        // An empty field is refused with no wait, so the click sets this error synchronously.
        assertEquals(activity.getString(R.string.error_password_required), password.getError().toString());

        password.setText("wrong");
        delete.performClick();
        // The wait ends once the delete button is enabled again, which the test takes as the
        // server having answered.
        MainLooper.idleUntil(delete::isEnabled);
        assertEquals(activity.getString(R.string.invalid_password), password.getError().toString());
        // A wrong password leaves the account in place.
        assertEquals(1, PushTokenDbHelper.getPushAccountList().size());

        password.setText("secret");
        delete.performClick();
        // Waiting for either outcome lets a rejection end the wait too; the next assertion then
        // reports it instead of a timeout.
        MainLooper.idleUntil(() -> snackbar() != null || password.getError() != null);
        assertNull(password.getError());
        assertEquals("Deleted push account alice@" + AuthServer.ACCOUNT + " on localhost.", snackbar());
        assertTrue(PushTokenDbHelper.getPushAccountList().isEmpty());
        assertNull(server.pushDevice("PA-2").provisionToken());
    }
}
