/*
 * Checks the push history screen. It is opened from the drawer and lists delivered requests, each
 * with its status and received time. The test deletes the list after the confirm dialog and
 * reopens the screen to check that the deletion was stored. One test first sets a default time
 * zone that is in daylight saving time all year. That change is undone after every test, so it
 * does not leak into other tests in the same JVM.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The history screen, opened from the drawer, lists the requests with status and time and deletes
 * them after the confirm dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PushHistoryTest extends PushScreen {

    /**
     * Captured when the test instance is built, before any test changes the default zone.
     */
    private final TimeZone defaultZone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // Runs even when a test fails, so a changed zone never affects later tests.
        TimeZone.setDefault(defaultZone);
    }

    private void openHistory() {
        launchFromHome();
        PushRun.openDrawerItem(activity, R.id.nav_push);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsRequestsWithStatusAndTimeAndDeletesAfterConfirm() throws Exception {
        PushRun.deliverPush("type", "tap_auth", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "Sign in", "appReqId", "req-1", "timeoutSeconds", "300");
        PushRun.deliverPush("type", "tap_auth", "appName", "Mail", "authnAccount", "alice",
                "authnReason", "Sign in", "appReqId", "req-2", "timeoutSeconds", "300");
        openHistory();

        RecyclerView list = activity.findViewById(R.id.push_request_list);
        assertEquals(2, list.getAdapter().getItemCount());
        View row = PushRun.row(list, 0);
        assertEquals("New", text(row, R.id.request_status));
        // Parsed with the default zone, the same zone the app formats in. If the shown time were
        // in another zone it would be at least an hour off, and the 60-second check would fail.
        long shown = new SimpleDateFormat("MMM dd, yyyy\nhh:mm:ss a").parse(text(row, R.id.received_timestamp)).getTime();
        assertTrue("received time " + text(row, R.id.received_timestamp),
                Math.abs(System.currentTimeMillis() - shown) < 60000);

        activity.findViewById(R.id.delete_history_fab).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete Push Request History?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the deletion and the adapter update that the confirm button posted run before the
        // count is checked.
        PushRun.idle();

        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.empty_push_history_list).isShown());

        // The screen is closed and started again from an intent, so an empty list here means the
        // deletion was stored and not only cleared from the adapter.
        controller.close();
        start(OtpPushNavigationActivity.class, new Intent("nav_push_request"));
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.push_request_list)).getAdapter().getItemCount());
    }

    /**
     * In a zone keeping daylight saving time, a request just received is still New and shows the
     * local time.
     */
    @Test
    public void requestReceivedDuringDaylightSavingTimeIsNewWithLocalTime() throws Exception {
        // The raw offset is one hour. Daylight time runs from January 1 at 00:00 to December 31 at
        // 23:59:59.999, because a day-of-week of 0 means an exact day of month. The saving is one
        // hour, so at any moment the zone is at UTC+2.
        TimeZone summer = new SimpleTimeZone(3600000, "Summer", Calendar.JANUARY, 1, 0, 0,
                Calendar.DECEMBER, 31, 0, 86399999, 3600000);
        TimeZone.setDefault(summer);
        PushRun.deliverPush("type", "tap_auth", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "Sign in", "appReqId", "req-1", "timeoutSeconds", "300");
        openHistory();

        View row = PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), 0);
        // New shows the request is not taken as past its 300-second timeout, even though local
        // time is two hours ahead of UTC.
        assertEquals("New", text(row, R.id.request_status));
        long shown = new SimpleDateFormat("MMM dd, yyyy\nhh:mm:ss a").parse(text(row, R.id.received_timestamp)).getTime();
        assertTrue("received time " + text(row, R.id.received_timestamp),
                Math.abs(System.currentTimeMillis() - shown) < 60000);
    }
}
