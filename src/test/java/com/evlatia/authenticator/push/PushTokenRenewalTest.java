/*
 * Registers two push accounts for alice on the server, forces a new push token and waits until the
 * server has it for both devices. It then proves the server uses that token: it answers a fresh
 * challenge through the notification's action and checks the token on the last recorded answer.
 */
package com.evlatia.authenticator.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.authserver.AuthServer;
import stubs.authserver.MainLooper;

/**
 * The app gets a new push token and sends it to the server of each push account.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTokenRenewalTest extends ServerPushScreen {

    @Test
    public void newTokenIsSentForEveryPushAccount() throws Exception {
        server.addPushDevice("PN-1", "alice");
        server.addPushDevice("PN-2", "alice");
        // The first link has no credentials to type, while the second goes through the auth path
        // with alice's password.
        registerForPush("https://localhost/push-ota-provision/PN-1", null, null);
        // registerForPush starts a new screen and overwrites controller, so the first screen is
        // closed here or it would never be closed.
        controller.close();
        registerForPush("https://localhost/push-ota-provision/auth/PN-2", "alice", "secret");
        String oldToken = FirebaseInstanceId.getInstance().getToken();

        PushRun.renewPushToken();

        String newToken = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(oldToken, newToken);
        // The two accounts may receive the new token in either order, so the wait ends only when
        // both devices hold it.
        MainLooper.idleUntil(() -> newToken.equals(server.pushDevice("PN-1").token())
                && newToken.equals(server.pushDevice("PN-2").token()));

        // The server takes answers with the new token.
        AuthServer.PushChallenge challenge = server.newPushRequest("alice", "Sign in", false);
        // appReqId ties the delivered push to the challenge the server just created, so the answer
        // can be matched to it.
        PushRun.deliverPush("type", "tap_auth", "appName", "Portal", "authnAccount", "alice",
                "authnReason", "Sign in", "appReqId", challenge.appReqId(), "timeoutSeconds", "300");
        // Sends the intent of the notification's second action, the answer the server later
        // records as a tap answer.
        PushRun.notifications().get(0).actions[1].actionIntent.send();
        // The answer is sent from the service that the action intent started, so that service is
        // run before the server is read.
        PushRun.runStartedAuthenticationService();
        // Answers pile up on the shared server, so only the latest one is checked.
        assertEquals(newToken, server.tapAnswers().get(server.tapAnswers().size() - 1).token());
    }
}
