/*
 * Checks that the answer to a tap push request reaches the server, whether it is given from the
 * notification's actions or from the history row's buttons. Before each test the device registers
 * for push through a provisioning link with a new device id, so the server has a push account for
 * alice. Each test delivers a tap_auth message and answers it. It then runs the
 * PushAuthenticationService that the answer started, and reads what the server recorded through
 * answerTo. The status text in the history row is read as well. A JsonHttpPost shadow makes only
 * the answer's post fail, so that registration still succeeds in the last test.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Notification;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.activity.AuthenticatorNavigationActivity;
import com.evlatia.authenticator.otp_push.activity.OtpPushNavigationActivity;
import com.evlatia.lib.common.server.JsonHttpPost;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.IOException;

import stubs.authserver.AuthServer;

/**
 * The user accepts or rejects a push request from its notification or from the history, and the
 * answer reaches the server of the push account.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAnswerTest extends ServerPushScreen {

    /**
     * Numbers the device ids, so that successive registrations in one run use PT-1, PT-2 and so
     * on.
     */
    private static int devices = 0;

    @Before
    public void registerForPush() throws Exception {
        // The pre-increment makes the first id PT-1, not PT-0.
        String deviceId = "PT-" + ++devices;
        server.addPushDevice(deviceId, "alice");
        // The link's last path segment is the id just added to the server, so registration finds
        // that device.
        registerForPush("https://localhost/push-ota-provision/" + deviceId, null, null);
    }

    /**
     * Only the request id varies between deliveries. The account, the app name and the 300-second
     * timeout are always the same.
     */
    private void deliver(String appReqId) {
        PushRun.deliverPush("type", "tap_auth", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "Sign in", "appReqId", appReqId, "timeoutSeconds", "300");
    }

    /** The server's record of the answer to that request. */
    private static AuthServer.TapAnswer answerTo(String appReqId) {
        // Stays null when the server never recorded an answer for the id, which the
        // refused-request test relies on. A second match fails the test, so a request answered
        // twice is caught here.
        AuthServer.TapAnswer found = null;
        for (AuthServer.TapAnswer answer : server.tapAnswers()) {
            if (answer.appReqId().equals(appReqId)) {
                assertNull("answered twice", found);
                found = answer;
            }
        }
        return found;
    }

    private String status(int position) {
        // row() lays the list out first, so the view holder at this position exists before its
        // status is read.
        View row = PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), position);
        return ((TextView) row.findViewById(R.id.request_status)).getText().toString();
    }

    @Test
    public void authenticateActionSendsAcceptedAndSetsStatus() throws Exception {
        AuthServer.PushChallenge challenge = server.newPushRequest("alice", "Sign in", false);
        deliver(challenge.appReqId());
        // The history is open before the answer is given, so that status(0) later reads the row as
        // it is after the answer.
        PushRun.openDrawerItem(activity, R.id.nav_push);

        Notification n = PushRun.notifications().get(0);
        // Action 1 is Authenticate and action 0 is Cancel, the order PushRequestArrivesTest
        // checks. Sending it only starts the service, which the next line then runs to its end.
        n.actions[1].actionIntent.send();
        PushRun.runStartedAuthenticationService();

        AuthServer.TapAnswer answer = answerTo(challenge.appReqId());
        assertEquals("Accepted", answer.errorMessage());
        assertEquals(0, answer.errorCode());
        // The answer carries the app's current push token, which the server can compare with the
        // one stored at registration.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), answer.token());
        assertTrue(PushRun.notifications().isEmpty());
        assertEquals("Accepted", status(0));
    }

    @Test
    public void cancelActionAndHistoryRejectButtonSendRejected() throws Exception {
        AuthServer.PushChallenge first = server.newPushRequest("alice", "Sign in", false);
        deliver(first.appReqId());
        // The first request is rejected from the notification while the history is still closed.
        PushRun.notifications().get(0).actions[0].actionIntent.send();
        PushRun.runStartedAuthenticationService();

        PushRun.openDrawerItem(activity, R.id.nav_push);
        AuthServer.PushChallenge second = server.newPushRequest("alice", "Sign in", false);
        deliver(second.appReqId());
        // The second request is rejected with the reject button of the top row, so both ways of
        // rejecting are covered.
        PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), 0)
                .findViewById(R.id.push_reject_button).performClick();
        PushRun.runStartedAuthenticationService();

        // Both paths must give the same record: the message "Rejected" with code 9999.
        for (AuthServer.PushChallenge challenge : new AuthServer.PushChallenge[] { first, second }) {
            assertEquals("Rejected", answerTo(challenge.appReqId()).errorMessage());
            assertEquals(9999, answerTo(challenge.appReqId()).errorCode());
        }
        assertTrue(PushRun.notifications().isEmpty());
        assertEquals("Rejected", status(0));
        assertEquals("Rejected", status(1));
    }

    @Test
    public void historyAcceptButtonOnRequestServerRefusesShowsError() throws Exception {
        // The server has no request with this id, so it refuses the answer.
        deliver("unknown-request");
        PushRun.openDrawerItem(activity, R.id.nav_push);
        PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), 0)
                .findViewById(R.id.push_accept_button).performClick();
        PushRun.runStartedAuthenticationService();

        // The refusal opens OtpPushNavigationActivity with the server's message as an extra,
        // instead of changing the row.
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OtpPushNavigationActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Unknown request: unknown-request",
                error.getStringExtra(AuthenticatorNavigationActivity.EXTRA_AUTHENTICATOR_ERROR_MESSAGE));
        // Nothing is recorded for the refused answer, and the row keeps New so that it can still
        // be answered.
        assertNull(answerTo("unknown-request"));
        assertEquals("New", status(0));
    }

    /** The answer's post fails without a message, as a dropped connection can on a device; other posts go through. */
    @Implements(JsonHttpPost.class)
    public static class ShadowAnswerFailingWithoutMessage {
        /**
         * Throws an IOException with no message only for the JSON of a tap answer, which contains
         * "tap_auth_response". Every other post, such as the one made at registration, goes to the
         * real implementation through Post.
         */
        @Implementation
        protected static <T> T postJson(String serverUrl, String jsonString, Class<T> returnClass) throws IOException {
            if (jsonString.contains("tap_auth_response")) {
                throw new IOException();
            }
            return reflector(Post.class).postJson(serverUrl, jsonString, returnClass);
        }
    }

    @ForType(JsonHttpPost.class)
    interface Post {
        @Static @Direct <T> T postJson(String serverUrl, String jsonString, Class<T> returnClass) throws IOException;
    }

    /**
     * instrumentedPackages must include the library package, or JsonHttpPost would not be
     * instrumented and the shadow would never apply.
     */
    @Test
    @Config(shadows = ShadowAnswerFailingWithoutMessage.class, instrumentedPackages = "com.evlatia.lib.common.server")
    public void answerFailingWithoutAMessageShowsAnErrorAndKeepsTheRequestNew() throws Exception {
        deliver(server.newPushRequest("alice", "Sign in", false).appReqId());
        PushRun.openDrawerItem(activity, R.id.nav_push);
        PushRun.row((RecyclerView) activity.findViewById(R.id.push_request_list), 0)
                .findViewById(R.id.push_accept_button).performClick();
        PushRun.runStartedAuthenticationService();

        // A failure with no message still produces an error screen with the fixed text below, and
        // the request stays New.
        Intent error = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("Unable to obtain response from server.",
                error.getStringExtra(AuthenticatorNavigationActivity.EXTRA_AUTHENTICATOR_ERROR_MESSAGE));
        assertEquals("New", status(0));
    }
}
