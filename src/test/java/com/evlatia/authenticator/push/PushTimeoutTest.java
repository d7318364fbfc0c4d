/*
 * Checks how an unanswered push request looks once its timeoutSeconds have passed, both in the
 * live history and after the history is read again. Each test first opens the history from the
 * launcher through the drawer, then delivers push data as key/value pairs and waits for a row to
 * change. rowText reads one TextView of the row at a list position. The positions assume that
 * newer requests are listed above older ones.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * A push request that gets no answer within its timeout, seen in the notifications and in the open
 * history.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTimeoutTest extends PushScreen {

    @Before
    public void openHistory() {
        launchFromHome();
        // Every test reads rows from R.id.push_request_list, which only exists once the push item
        // in the drawer has been opened.
        PushRun.openDrawerItem(activity, R.id.nav_push);
    }

    /**
     * Position 0 is the top row; id picks the TextView within that row.
     */
    private String rowText(int position, int id) {
        View row = PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), position);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void unansweredTapPushTimesOut() {
        // A timeoutSeconds of 1 makes the request expire after about a second, and appReqId gives
        // the row a request id.
        PushRun.deliverPush("type", "tap_auth", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "Sign in", "appReqId", "req-1", "timeoutSeconds", "1");

        // Retries until the top row's status reads Timed Out.
        PushRun.waitFor(() -> "Timed Out".equals(rowText(0, R.id.request_status)));
        View row = PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), 0);
        // The row of an expired request hides its answer buttons.
        assertEquals(View.GONE, row.findViewById(R.id.push_request_button_bar).getVisibility());

        List<Notification> shown = PushRun.notifications();
        // Exactly one notification is left, the timed-out one, so no notification for the open
        // request is still shown.
        assertEquals(1, shown.size());
        assertEquals("push_timed_out_channel", shown.get(0).getChannelId());
        assertEquals("Sign-in of alice to Portal timed out", PushRun.text(shown.get(0), Notification.EXTRA_TEXT));
    }

    /**
     * An OTP push is keyed by its OTP; its row must be found by that key when it times out, also
     * while a newer row without a request id is listed above it.
     */
    @Test
    public void otpPushTimesOutInHistoryBelowRowWithoutRequestId() {
        // An OTP push with a 2-second timeout and no appReqId, so only its OTP identifies it.
        PushRun.deliverPush("type", "otp", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "VPN", "otp", "482913", "timeoutSeconds", "2");
        // Has no appReqId and a 300-second timeout, so it stays New for the whole test; it arrives
        // second and is listed at position 0.
        PushRun.deliverPush("type", "tap_auth", "appName", "Mail", "authnAccount", "alice",
                "authnReason", "Sign in", "timeoutSeconds", "300");

        String expired = "The code for alice at Portal has expired.\nReason: VPN";
        // Position 1 is the older OTP row; once it expires, its info text changes to the expired
        // message.
        PushRun.waitFor(() -> expired.equals(rowText(1, R.id.request_info)));

        // Read again from the database, as when the history is opened later.
        controller.close();
        // The nav_push_request action reopens the history directly, with rows loaded from storage
        // rather than kept from the closed screen.
        start(OtpPushNavigationActivity.class, new Intent("nav_push_request"));
        List<String> rows = Arrays.asList(rowText(0, R.id.request_info), rowText(1, R.id.request_info));
        // The order of the rows after the reload is not asserted, only that one of them carries
        // the expired text.
        assertTrue(rows.toString(), rows.contains(expired));
        // The two positions are 0 and 1, so the tap row is the other one: expired at index 0 gives
        // tap 1, and expired at index 1 gives tap 0.
        int tap = 1 - rows.indexOf(expired);
        assertEquals("New", rowText(tap, R.id.request_status));
    }
}
