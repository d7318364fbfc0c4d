/*
 * Checks what happens when push messages arrive while the push history is open. A tap request
 * shows a notification with Cancel and Authenticate actions and a history row with answer buttons.
 * An OTP message shows its code and no actions. After a rotation, the old list's adapter must be
 * collectable, and a new push must reach the list that is shown.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlatia.authenticator.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A push message arrives while the user looks at the push history.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRequestArrivesTest extends PushScreen {

    /**
     * Every test starts with the history open, so new pushes must appear in a list that is already
     * on screen.
     */
    @Before
    public void openHistory() {
        launchFromHome();
        PushRun.openDrawerItem(activity, R.id.nav_push);
    }

    @Test
    public void tapPushShowsNotificationWithActionsAndNewHistoryRow() {
        PushRun.deliverPush("type", "tap_auth", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "Sign in from Firefox", "appReqId", "req-1", "timeoutSeconds", "300");

        List<Notification> shown = PushRun.notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        // The notification goes to the app's push authentication channel, with its text built from
        // appName and authnAccount.
        assertEquals("push_authentication_channel", n.getChannelId());
        assertEquals("Portal asks to sign in alice", PushRun.text(n, Notification.EXTRA_TEXT));
        // Cancel comes first and Authenticate second, and PushAnswerTest sends the actions by
        // these indexes.
        assertEquals(2, n.actions.length);
        assertEquals(activity.getString(android.R.string.cancel), n.actions[0].title.toString());
        assertEquals("Authenticate", n.actions[1].title.toString());

        View row = PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), 0);
        assertEquals("New", ((TextView) row.findViewById(R.id.request_status)).getText().toString());
        // The history text adds the reason from authnReason in parentheses on a second line.
        assertEquals("Portal requested TapID authentication for alice\n(Sign in from Firefox)",
                ((TextView) row.findViewById(R.id.request_info)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.push_request_button_bar).getVisibility());
    }

    @Test
    public void otpPushShowsItsOtpInNotificationAndHistory() {
        PushRun.deliverPush("type", "otp", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "VPN", "appReqId", "req-2", "otp", "482913", "timeoutSeconds", "300");

        Notification n = PushRun.notifications().get(0);
        // An OTP message needs no answer, so it has neither notification actions nor the button
        // bar in its row.
        assertNull(n.actions);
        assertEquals("Code 482913 for alice at Portal", PushRun.text(n, Notification.EXTRA_TEXT));
        // The same long text is used for the notification's big text and for the history row.
        String expected = "Your code is 482913 for alice at Portal.\nReason: VPN";
        assertEquals(expected, PushRun.text(n, Notification.EXTRA_BIG_TEXT));

        View row = PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), 0);
        assertEquals(expected, ((TextView) row.findViewById(R.id.request_info)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.push_request_button_bar).getVisibility());
    }

    @Test
    public void pushReachesTheHistoryShownAfterRotation() throws Exception {
        // A weak reference, so that holding it does not keep the first list's adapter alive.
        WeakReference<Object> before = new WeakReference<>(
                ((RecyclerView) activity.findViewById(R.id.push_request_list)).getAdapter());
        controller.recreate();
        activity = controller.get();
        PushRun.idle();
        // Up to 50 collections, 20 ms apart, about a second in total, stop as soon as the old
        // adapter is gone. If anything still holds it, the assertion below fails.
        for (int i = 0; i < 50 && before.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull("the first list is collected", before.get());
        // Finalizers of the objects just collected run before the push arrives.
        System.runFinalization();
        PushRun.deliverPush("type", "tap_auth", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "Sign in", "appReqId", "req-3", "timeoutSeconds", "300");
        // The push must be counted by the list on screen now, not by the one from before the
        // rotation.
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.push_request_list)).getAdapter().getItemCount());
    }
}
