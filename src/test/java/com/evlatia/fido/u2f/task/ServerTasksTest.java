/*
 * Runs the shared library's server tasks the way a caller does, against a local auth server
 * started once for the whole class, and checks what their listeners receive. Outcome records
 * whichever callback fires, and await drives the main looper until one has, so every test follows
 * a run, await, assert pattern. The server's users and keys persist across tests, so each test
 * that adds data uses its own username, and alice never gets a key. For one test, a shadow of
 * JsonHttpPost makes every post fail with a message-less IOException. signResponse builds sign
 * responses signed with real P-256 keys.
 */
package com.evlatia.fido.u2f.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evlatia.fido.u2f.U2fSignTask;
import com.evlatia.fido.u2f.client.Request;
import com.evlatia.fido.u2f.client.SecurityKey;
import com.evlatia.fido.u2f.client.SignRequest;
import com.evlatia.fido.u2f.key.AuthenticationRequest;
import com.evlatia.lib.common.server.JsonHttpPost;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import stubs.authserver.AuthServer;
import stubs.authserver.MainLooper;

/** The shared library's server calls, run as a caller runs them, against the auth server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerTasksTest {

    /**
     * Shared by all tests and started once in startServer, so state added by one test is visible
     * to the next.
     */
    private static AuthServer server;

    /** What a listener was told: the success value, or the error message and code. */
    private static class Outcome extends TaskListener {
        /**
         * done is the single completion flag, set on either path. value holds a success result,
         * while message and code hold an error.
         */
        boolean done;
        Object value;
        String message;
        int code;

        /**
         * value is assigned before done, so a finished await never sees done alongside a missing
         * value.
         */
        void success(Object v) { value = v; done = true; }
        /**
         * Plain TaskListener successes carry no value, so they are recorded as Boolean.TRUE and
         * every task's success can be asserted the same way.
         */
        @Override public void onTaskSuccess() { success(Boolean.TRUE); }
        @Override public void onTaskError(String m, int c) { message = m; code = c; done = true; }

        /**
         * Idles the main looper until a callback has run, then returns itself so a test can read a
         * field in one expression.
         */
        Outcome await() throws InterruptedException {
            MainLooper.idleUntil(() -> done);
            return this;
        }
    }

    /**
     * Adapts ValidateUserTask's token-returning listener onto an Outcome, with the session token
     * as the value.
     */
    private static ValidateUserTask.ValidateUserTaskListener validateListener(Outcome outcome) {
        return new ValidateUserTask.ValidateUserTaskListener() {
            @Override public void onTaskSuccess(String sessionToken) { outcome.success(sessionToken); }
            @Override public void onTaskError(String m, int c) { outcome.onTaskError(m, c); }
        };
    }

    /**
     * The same adapter for tasks that deliver a parsed Request.
     */
    private static ObtainU2fRequestTaskListener requestListener(Outcome outcome) {
        return new ObtainU2fRequestTaskListener() {
            @Override public void onTaskSuccess(Request request) { outcome.success(request); }
            @Override public void onTaskError(String m, int c) { outcome.onTaskError(m, c); }
        };
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // trust is called before any task runs. alice and bob are the base users.
        server = AuthServer.start();
        server.trust();
        server.addUser("alice", "secret");
        server.addUser("bob", "bobpw");
    }

    @AfterClass
    public static void stopServer() {
        // Stops the shared server once, after all tests.
        server.stop();
    }

    @Test
    public void validateUserGivesTheSessionToken() throws Exception {
        Outcome outcome = new Outcome();
        ValidateUserTask.runTask(validateListener(outcome), server.pushUrl(), "alice", "secret");

        // Only the token length is checked, since the server chooses the value. More than 20
        // characters rules out an empty or trivial token.
        assertTrue(((String) outcome.await().value).length() > 20);
    }

    @Test
    public void validateUserLogsNeitherTheSessionTokenNorAPasswordWithAQuote() throws Exception {
        // The password holds a double quote, which JSON must escape. The text after the quote is
        // what gets searched, so any logged form of the password, escaped or not, is caught.
        server.addUser("dave", "pa\"ss-tail");
        Outcome outcome = new Outcome();
        ValidateUserTask.runTask(validateListener(outcome), server.pushUrl(), "dave", "pa\"ss-tail");
        String sessionToken = (String) outcome.await().value;

        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Every captured log line is scanned, whatever its tag.
            assertFalse(item.msg, item.msg.contains("ss-tail") || item.msg.contains(sessionToken));
        }
    }

    @Test
    public void obtainU2fRequestGivesTheRequestsTheServerMade() throws Exception {
        byte[] publicKey = new byte[65];
        publicKey[0] = 4;
        // Registering a key for bob beforehand makes the enroll request also carry a sign request
        // for that existing key.
        server.addU2fKey("bob", "a2V5LWhhbmRsZQ", publicKey, server.appId(), "Blue key", "usb");

        Outcome enroll = new Outcome();
        ObtainU2fRequestTask.runTask(requestListener(enroll), server.url("/AuthServer/REST/U2F"), "bob",
                ObtainU2fRequestTask.TYPE_ENROLL);
        Request register = (Request) enroll.await().value;
        assertEquals(server.appId(), register.getRegisterRequestList().get(0).getAppId());
        // 43 characters is the unpadded base64url length of 32 bytes, since ceil(32 × 4 / 3) is
        // 43.
        assertEquals(43, register.getRegisterRequestList().get(0).getChallenge().length());
        // The enroll Request also returns a sign request for bob's existing key, holding its
        // handle.
        assertEquals("a2V5LWhhbmRsZQ", register.getSignRequestList().get(0).getKeyHandle());
        assertEquals(ObtainU2fRequestTask.DEFAULT_TIMEOUT_SECONDS, register.getTimeoutSeconds());

        Outcome sign = new Outcome();
        ObtainU2fRequestTask.runTask(requestListener(sign), server.url("/AuthServer/REST/U2F"), "bob",
                ObtainU2fRequestTask.TYPE_SIGN_PUBKEY);
        // TYPE_SIGN_PUBKEY returns sign requests that also carry the key's name, a session id, its
        // transports, and its public key.
        SignRequest signRequest = ((Request) sign.await().value).getSignRequestList().get(0);
        assertEquals("Blue key", signRequest.getSecurityKeyName());
        assertNotNull(signRequest.getSessionId());
        assertEquals(List.of("usb"), signRequest.getTransports());
        // The public key comes back as unpadded base64url of the 65 raw bytes.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(publicKey), signRequest.getPublicKey());
    }

    @Test
    public void securityKeysAreListedAndDeleted() throws Exception {
        server.addUser("carol", "pw");
        // Two keys with distinct handles and transports let the list check both order and per-key
        // fields.
        server.addU2fKey("carol", "aGFuZGxlMQ", new byte[65], server.appId(), "First", "usb");
        server.addU2fKey("carol", "aGFuZGxlMg", new byte[65], server.appId(), "Second", "nfc");

        Outcome list = new Outcome();
        // runTask returns the task so its key list can be read once the listener fires; the plain
        // listener itself receives no list.
        GetSecurityKeyListTask task = GetSecurityKeyListTask.runTask(list, server.pushUrl(), "carol");
        list.await();
        List<String> names = new ArrayList<>();
        for (SecurityKey key : task.getSecurityKeyList()) {
            // getTransports returns a list, so concatenation prints it in brackets, for example
            // "First aGFuZGxlMQ [usb]".
            names.add(key.getSecurityKeyName() + " " + key.getKeyHandle() + " " + key.getTransports());
        }
        assertEquals(List.of("First aGFuZGxlMQ [usb]", "Second aGFuZGxlMg [nfc]"), names);

        Outcome delete = new Outcome();
        DeleteSecurityKeyTask.runTask(delete, server.pushUrl(), "carol", "aGFuZGxlMQ");
        // Deleting by handle removes only that key, leaving "Second" as the sole entry.
        assertEquals(Boolean.TRUE, delete.await().value);
        assertEquals("Second", server.u2fKeys("carol").get(0).name());
        assertEquals(1, server.u2fKeys("carol").size());

        Outcome deleteAll = new Outcome();
        // Delete-all then empties carol's keys on the server.
        DeleteAllSecurityKeysTask.runTask(deleteAll, server.pushUrl(), "carol");
        assertEquals(Boolean.TRUE, deleteAll.await().value);
        assertTrue(server.u2fKeys("carol").isEmpty());
    }

    @Test
    public void sentOtpValidatesOnce() throws Exception {
        Outcome send = new Outcome();
        // The server keeps every sent OTP in order, so the last entry is the one this call
        // produced.
        SendOtpTask.runTask(send, server.oathUrl(), "alice", SendOtpTask.OTP_DELIVERY_METHOD_EMAIL);
        assertEquals(Boolean.TRUE, send.await().value);
        AuthServer.SentOtp sent = server.sentOtps().get(server.sentOtps().size() - 1);
        // The email method reaches the server as the delivery-method string "1".
        assertEquals("1", sent.deliveryMethod());

        Outcome validate = new Outcome();
        ValidateOtpTask.runTask(validate, server.oathUrl(), "alice", sent.otp());
        assertEquals(Boolean.TRUE, validate.await().value);

        Outcome again = new Outcome();
        ValidateOtpTask.runTask(again, server.oathUrl(), "alice", sent.otp());
        // A second validation of the same code fails with OTP_VALIDATION_FAILED_ERROR, so each
        // code is accepted only once.
        assertEquals(TaskListener.OTP_VALIDATION_FAILED_ERROR, again.await().code);
    }

    @Test
    public void serverErrorsReachTheListenerWithTheirCodes() throws Exception {
        Outcome wrongPassword = new Outcome();
        ValidateUserTask.runTask(validateListener(wrongPassword), server.pushUrl(), "alice", "wrong");
        // A wrong password maps to the task's own USER_VALIDATION_FAILED_ERROR.
        assertEquals(ValidateUserTask.USER_VALIDATION_FAILED_ERROR, wrongPassword.await().code);

        Outcome unknownUser = new Outcome();
        ObtainU2fRequestTask.runTask(requestListener(unknownUser), server.pushUrl(), "nobody",
                ObtainU2fRequestTask.TYPE_SIGN);
        // For this failure the server's code and message both reach the listener unchanged.
        assertEquals(AuthServer.UNKNOWN_USER, unknownUser.await().code);
        assertEquals("Unknown user", unknownUser.message);

        Outcome noKeys = new Outcome();
        GetSecurityKeyListTask.runTask(noKeys, server.pushUrl(), "alice");
        // alice has no keys, since none is ever added for her in this class.
        assertEquals(AuthServer.NO_ENROLLED_KEYS, noKeys.await().code);

        Outcome badMethod = new Outcome();
        // A delivery-method string outside the task's constants is passed on and rejected by the
        // server with its own code.
        SendOtpTask.runTask(badMethod, server.oathUrl(), "alice", "7");
        assertEquals(AuthServer.INVALID_DELIVERY_METHOD, badMethod.await().code);
    }

    @Test
    public void nonOkRepliesAndUnreachableServersAreServerErrors() throws Exception {
        Outcome notFound = new Outcome();
        // A path the server does not serve gives a non-OK reply, which the task reports as
        // SERVER_ERROR with a fixed message.
        DeleteSecurityKeyTask.runTask(notFound, server.url("/elsewhere"), "alice", "x");
        assertEquals(TaskListener.SERVER_ERROR, notFound.await().code);
        assertEquals("Unable to obtain response from server.", notFound.message);

        Outcome notFoundList = new Outcome();
        GetSecurityKeyListTask.runTask(notFoundList, server.url("/elsewhere"), "alice");
        assertEquals(TaskListener.SERVER_ERROR, notFoundList.await().code);

        Outcome bareHost = new Outcome();
        // A bare host with no REST path also ends as SERVER_ERROR.
        ValidateUserTask.runTask(validateListener(bareHost), AuthServer.HOST, "alice", "secret");
        assertEquals(TaskListener.SERVER_ERROR, bareHost.await().code);
    }

    /** A post that fails without a message, as a dropped connection can on a device. */
    @Implements(JsonHttpPost.class)
    public static class ShadowPostFailingWithoutMessage {
        /**
         * Replaces every JSON post with an IOException whose message is null, so each task must
         * still report an error without a message to pass on.
         */
        @Implementation
        protected static <T> T postJson(String serverUrl, String jsonString, Class<T> returnClass) throws IOException {
            throw new IOException();
        }
    }

    /**
     * The shadow applies only to this test. instrumentedPackages is required because Robolectric
     * can shadow a class outside the Android framework only in an instrumented package.
     */
    @Test
    @Config(shadows = ShadowPostFailingWithoutMessage.class, instrumentedPackages = "com.evlatia.lib.common.server")
    public void postsFailingWithoutAMessageAreServerErrors() throws Exception {
        Outcome request = new Outcome();
        ObtainU2fRequestTask.runTask(requestListener(request), server.pushUrl(), "alice", ObtainU2fRequestTask.TYPE_SIGN);
        assertEquals(TaskListener.SERVER_ERROR, request.await().code);
        Outcome send = new Outcome();
        SendOtpTask.runTask(send, server.oathUrl(), "alice", SendOtpTask.OTP_DELIVERY_METHOD_EMAIL);
        assertEquals(TaskListener.SERVER_ERROR, send.await().code);
        Outcome validate = new Outcome();
        ValidateOtpTask.runTask(validate, server.oathUrl(), "alice", "123456");
        assertEquals(TaskListener.SERVER_ERROR, validate.await().code);
        Outcome user = new Outcome();
        ValidateUserTask.runTask(validateListener(user), server.pushUrl(), "alice", "secret");
        assertEquals(TaskListener.SERVER_ERROR, user.await().code);
        Outcome delete = new Outcome();
        DeleteSecurityKeyTask.runTask(delete, server.pushUrl(), "alice", "x");
        assertEquals(TaskListener.SERVER_ERROR, delete.await().code);
        Outcome deleteAll = new Outcome();
        DeleteAllSecurityKeysTask.runTask(deleteAll, server.pushUrl(), "alice");
        assertEquals(TaskListener.SERVER_ERROR, deleteAll.await().code);
        Outcome sign = new Outcome();
        // A minimal Request and a response with an empty signature are enough, since the shadowed
        // post fails before anything is checked.
        new U2fSignTask(new Gson().fromJson("{\"signRequests\":[{\"keyHandle\":\"a2V5\"}]}", Request.class), sign)
                .execute(server.pushUrl(), "{\"responseData\":{\"keyHandle\":\"a2V5\",\"signatureData\":\"\"}}", "alice");
        assertEquals(TaskListener.SERVER_ERROR, sign.await().code);
    }

    /** A security key's sign response to the server's sign request, as the FIDO client returns it. */
    private static String signResponse(SignRequest signRequest, PrivateKey key, int counter) throws Exception {
        // Recreates the client-side request so its app and challenge hashes are the ones the
        // server will recompute.
        AuthenticationRequest request = new AuthenticationRequest(signRequest.getChallenge(), signRequest.getAppId(),
                signRequest.getKeyHandle());
        // Five bytes: presence flag 1, then the counter as a big-endian int, so counter 7 gives 01
        // 00 00 00 07.
        byte[] presenceAndCounter = ByteBuffer.allocate(5).put((byte) 1).putInt(counter).array();
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        // The signed data, in order: app hash, presence and counter, then challenge hash.
        signature.update(request.getApplicationHash());
        signature.update(presenceAndCounter);
        signature.update(request.getChallengeHash());
        // 80 bytes hold the 5-byte prefix plus a DER ECDSA P-256 signature of at most 72 bytes.
        // Copying only up to the position drops the unused tail.
        ByteBuffer signatureData = ByteBuffer.allocate(80).put(presenceAndCounter).put(signature.sign());
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Shaped like a client's sign response, with clientData and signatureData as unpadded
        // base64url.
        return "{\"type\":\"u2f_sign_response\",\"requestId\":1,\"responseData\":{\"keyHandle\":\""
                + signRequest.getKeyHandle() + "\",\"clientData\":\""
                + b64.encodeToString(new Gson().toJson(request.getClientData()).getBytes(StandardCharsets.UTF_8))
                + "\",\"signatureData\":\""
                + b64.encodeToString(Arrays.copyOf(signatureData.array(), signatureData.position())) + "\"}}";
    }

    private static KeyPair newKey(String username) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // Fixing the curve at secp256r1 makes the X.509 encoding end with the 65-byte uncompressed
        // point, which the last-65-bytes copy below extracts.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair key = generator.generateKeyPair();
        byte[] spki = key.getPublic().getEncoded();
        // Each call adds a new user, so a given username may be passed only once per class run.
        server.addUser(username, "pw");
        server.addU2fKey(username, "a2V5MQ", Arrays.copyOfRange(spki, spki.length - 65, spki.length), server.appId(),
                "Key 1", "usb");
        return key;
    }

    private static Request preSign(String username) throws Exception {
        Outcome outcome = new Outcome();
        // TYPE_SIGN fetches the server's own sign request, so the challenge signed in signResponse
        // is one the server will accept.
        ObtainU2fRequestTask.runTask(requestListener(outcome), server.pushUrl(), username,
                ObtainU2fRequestTask.TYPE_SIGN);
        return (Request) outcome.await().value;
    }

    @Test
    public void signTaskPostsTheSignedResponseThatTheServerChecks() throws Exception {
        KeyPair key = newKey("erin");
        Request request = preSign("erin");

        Outcome outcome = new Outcome();
        new U2fSignTask(request, outcome).execute(server.pushUrl(),
                signResponse(request.getSignRequestList().get(0), key.getPrivate(), 7), "erin");
        assertEquals(Boolean.TRUE, outcome.await().value);
        // A stored counter of 7 shows the server verified this response and saved its counter.
        assertEquals(7, server.u2fKeys("erin").get(0).counter());
    }

    @Test
    public void signTaskReportsErrorResponsesBadSignaturesAndNonOkReplies() throws Exception {
        KeyPair key = newKey("frank");
        Request request = preSign("frank");
        SignRequest signRequest = request.getSignRequestList().get(0);

        Outcome clientError = new Outcome();
        // A client error response reaches the listener with its own code 5 and its own message.
        new U2fSignTask(request, clientError).execute(server.pushUrl(),
                "{\"type\":\"u2f_sign_response\",\"responseData\":{\"errorCode\":5,\"errorMessage\":\"Timed out\"}}",
                "frank");
        assertEquals(5, clientError.await().code);
        assertEquals("Timed out", clientError.message);

        Outcome badSignature = new Outcome();
        // Signing with another user's key makes the server reject the signature with
        // SIGNATURE_INVALID.
        new U2fSignTask(request, badSignature).execute(server.pushUrl(),
                signResponse(signRequest, newKey("other").getPrivate(), 1), "frank");
        assertEquals(AuthServer.SIGNATURE_INVALID, badSignature.await().code);

        Outcome notFound = new Outcome();
        new U2fSignTask(request, notFound).execute(server.url("/elsewhere"),
                signResponse(signRequest, key.getPrivate(), 1), "frank");
        assertEquals(TaskListener.SERVER_ERROR, notFound.await().code);
        // After an error response, a bad signature and a failed post, the counter is still 0, so
        // none of them was accepted.
        assertEquals(0, server.u2fKeys("frank").get(0).counter());
    }
}
