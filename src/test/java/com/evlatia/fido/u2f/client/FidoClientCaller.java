/*
 * Helpers for the FIDO U2F client tests. They build register and sign request JSON, wrap it in the
 * intent another app would send, start FidoClientActivity with it, and wait for the result while
 * driving the main looper. The request ids 7 and 8, CHALLENGE and APP_ID are fixed, so
 * checkRegistration and checkSignature can compare the parsed responses against them and verify
 * the attestation and assertion signatures over the same appId hash. A typical test calls
 * start(intent(...)), makes the key answer, then calls awaitResult and one of the check methods;
 * registerThenSign chains these for one key.
 */
package com.evlatia.fido.u2f.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.fido.u2f.client.activity.FidoClientActivity;
import com.evlatia.fido.u2f.key.RegistrationResponse;
import com.evlatia.obfuscate.fido.crypto.CryptoUtility;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Calls the FIDO U2F client the way another app does, and checks what it answers. */
public final class FidoClientCaller {

    public static final String APP_ID = "https://localhost/AuthServer";
    /**
     * Goes into each request as it stands, and the check methods expect it back in the client
     * data.
     */
    public static final String CHALLENGE = "Zmlkby1jbGllbnQtdGVzdC1jaGFsbGVuZ2U";

    private FidoClientCaller() {
    }

    /** A register request; the handles already registered for the user go in as its sign requests. */
    public static String registerRequest(String... registeredKeyHandles) {
        // checkRegistration expects requestId 7 back; with no handles the signRequests array is
        // empty.
        return "{\"type\":\"u2f_register_request\",\"requestId\":7,\"timeoutSeconds\":30,"
                + "\"registerRequests\":[{\"version\":\"U2F_V2\",\"challenge\":\"" + CHALLENGE + "\",\"appId\":\"" + APP_ID + "\"}],"
                + "\"signRequests\":" + signRequests(registeredKeyHandles) + "}";
    }

    public static String signRequest(String... keyHandles) {
        return "{\"type\":\"u2f_sign_request\",\"requestId\":8,\"timeoutSeconds\":30,\"signRequests\":" + signRequests(keyHandles) + "}";
    }

    /**
     * Keeps the order of the handles, so a handle's index here is the index that
     * EXTRA_AUTHENTICATION_REQUEST_INDEX reports; for example, the handles a and b give two
     * objects, with b at index 1. Handles are inserted without escaping, so they must be base64url
     * text such as encode returns.
     */
    private static String signRequests(String... keyHandles) {
        List<String> list = new ArrayList<>();
        for (String keyHandle : keyHandles) {
            list.add("{\"version\":\"U2F_V2\",\"challenge\":\"" + CHALLENGE + "\",\"appId\":\"" + APP_ID + "\",\"keyHandle\":\"" + keyHandle + "\"}");
        }
        return "[" + String.join(",", list) + "]";
    }

    /** The calling app's intent, resolved through the client's manifest filter. */
    public static Intent intent(String requestJson) {
        Intent intent = new Intent(U2fClientIntent.ACTION_FIDO_U2F_CLIENT)
                .setType(U2fClientIntent.TYPE_FIDO_U2F_CLIENT)
                .putExtra(U2fClientIntent.EXTRA_FIDO_U2F_JSON_REQUEST, requestJson);
        // resolveActivity returns null when no manifest filter matches the action and type, and
        // the next line then throws a NullPointerException.
        ResolveInfo resolveInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
    }

    public static ActivityController<FidoClientActivity> start(Intent intent) {
        return Robolectric.buildActivity(FidoClientActivity.class, intent).setup();
    }

    /** Runs the main looper, as the app's UI thread, in step with the clock until the condition holds. */
    public static void waitUntil(BooleanSupplier condition) {
        // A limit of 20 seconds of wall-clock time; each pass advances the looper clock by 20 ms
        // and sleeps 20 ms, so a condition that never holds fails after about 1000 passes, with
        // the looper clock only about 20 s ahead.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Moves the looper's clock forward so delayed posts due within 20 ms run, and runs
            // what background threads have posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out");
            }
            try {
                // Gives the transport threads real time to work between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt turns into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the client to finish with RESULT_OK, then lets it go as Android does. */
    public static Intent awaitResult(ActivityController<FidoClientActivity> client) {
        // isFinishing turns true once the client has called finish.
        waitUntil(client.get()::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(client.get()).getResultCode());
        Intent result = shadowOf(client.get()).getResultIntent();
        // Takes the finished client through its remaining lifecycle so its teardown runs before
        // the next client starts.
        client.pause().stop().destroy();
        return result;
    }

    /** Waits until the screen shows the text (a key's status), then closes the client. */
    public static void awaitText(ActivityController<FidoClientActivity> client, int textId) {
        String text = client.get().getString(textId);
        try {
            // Also stops when the client finishes, so a client that ends without showing the text
            // fails at the assertFalse below instead of after 20 s.
            waitUntil(() -> screenTexts(client.get()).contains(text) || client.get().isFinishing());
        } catch (AssertionError e) {
            // Replaces the bare timeout message with what the screen showed.
            throw new AssertionError("No \"" + text + "\" in " + screenTexts(client.get()));
        }
        assertFalse(client.get().isFinishing());
        client.pause().stop().destroy();
    }

    public static void setFeature(String feature) {
        // From here on, PackageManager reports the feature as present for the rest of the test.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
    }

    /** The texts of the visible TextViews, top to bottom. */
    public static List<String> screenTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // A null activity gives an empty list.
        if (activity != null) {
            collectTexts(activity.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A view that is not VISIBLE hides its whole subtree, so none of its children are read.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first, children in index order.
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static Response response(Intent result) {
        // The registered deserializer builds the ResponseData field, which the check methods then
        // cast to RegisterResponse or SignResponse.
        Gson gson = new GsonBuilder().registerTypeAdapter(ResponseData.class, new ResponseDataJsonDeserializer()).create();
        return gson.fromJson(result.getStringExtra(U2fClientIntent.EXTRA_FIDO_U2F_JSON_RESPONSE), Response.class);
    }

    /** What the user does to the key once the client waits for it. */
    public interface KeyAction {
        /**
         * Called right after the client starts and before its result is awaited; from then on the
         * key must be able to answer.
         */
        void activate(Activity client) throws Exception;
    }

    /**
     * Registers the key, then signs with it, its handle being the second of two sign requests
     * (the first belongs to another key) and naming the key's transport, which puts it first in
     * the client's own order; returns the registration.
     */
    public static RegistrationResponse registerThenSign(String keyType, KeyAction keyAction) throws Exception {
        // No handles are given, so the register request has no sign requests that would exclude a
        // key.
        ActivityController<FidoClientActivity> register = start(intent(registerRequest()));
        keyAction.activate(register.get());
        RegistrationResponse registration = checkRegistration(awaitResult(register), keyType);

        String keyHandle = encode(registration.getKeyHandle());
        // The replace finds the key's handle followed by its closing quote and adds a transports
        // array to that sign request only, turning "keyHandle":"h"} into
        // "keyHandle":"h","transports":["ble"]} for keyType ble.
        ActivityController<FidoClientActivity> sign = start(intent(signRequest(encode(new byte[64]), keyHandle)
                .replace(keyHandle + "\"", keyHandle + "\",\"transports\":[\"" + keyType + "\"]")));
        keyAction.activate(sign.get());
        // Index 1 because the key's handle is the second of the two sign requests.
        checkSignature(awaitResult(sign), registration, 1);
        return registration;
    }

    /** Checks a register result and returns the registration it carries. */
    public static RegistrationResponse checkRegistration(Intent result, String keyType) throws Exception {
        // The extra names the transport the client used, such as virtual or ble, and must match
        // keyType.
        assertEquals(keyType, result.getStringExtra(U2fClientIntent.EXTRA_KEY_TYPE));
        Response response = response(result);
        assertEquals("u2f_register_response", response.getType());
        assertEquals(7, response.getRequestId());
        RegisterResponse registerResponse = (RegisterResponse) response.getResponseData();
        byte[] clientData = decode(registerResponse.getClientData());
        // The client data must be a U2F enrollment with the same challenge that was sent.
        assertTrue(new String(clientData).contains("\"typ\":\"navigator.id.finishEnrollment\",\"challenge\":\"" + CHALLENGE + "\""));

        RegistrationResponse registration = new RegistrationResponse(decode(registerResponse.getRegistrationData()));
        // The handle in the extra must equal the one inside the registration data.
        assertEquals(result.getStringExtra(U2fClientIntent.EXTRA_KEY_HANDLE), encode(registration.getKeyHandle()));
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(registration.getAttestationCertificate());
        // U2F attestation signs a zero byte, the SHA-256 of the appId, the SHA-256 of the client
        // data, the key handle and the user public key, in this order; any other order fails
        // verify.
        signature.update((byte) 0x00);
        signature.update(CryptoUtility.sha256(APP_ID));
        signature.update(CryptoUtility.sha256(clientData));
        signature.update(registration.getKeyHandle());
        signature.update(registration.getUserPublicKey());
        assertTrue("attestation signature", signature.verify(registration.getSignature()));
        return registration;
    }

    /** Checks a sign result against the registered key and returns its counter. */
    public static int checkSignature(Intent result, RegistrationResponse registration, int authenticationIndex) throws Exception {
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(authenticationIndex, result.getIntExtra(U2fClientIntent.EXTRA_AUTHENTICATION_REQUEST_INDEX, -1));
        Response response = response(result);
        assertEquals("u2f_sign_response", response.getType());
        SignResponse signResponse = (SignResponse) response.getResponseData();
        assertEquals(encode(registration.getKeyHandle()), signResponse.getKeyHandle());
        byte[] clientData = decode(signResponse.getClientData());
        assertTrue(new String(clientData).contains("\"typ\":\"navigator.id.getAssertion\",\"challenge\":\"" + CHALLENGE + "\""));

        byte[] signatureData = decode(signResponse.getSignatureData());
        // The first byte is the user presence flag, which must be set.
        assertEquals("user presence", 0x01, signatureData[0]);
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initVerify(publicKey(registration.getUserPublicKey()));
        signature.update(CryptoUtility.sha256(APP_ID));
        // The first five bytes, the flags and the 4-byte counter, are signed between the appId
        // hash and the client data hash.
        signature.update(signatureData, 0, 5);
        signature.update(CryptoUtility.sha256(clientData));
        // Everything after those five bytes is the signature itself.
        assertTrue("sign signature", signature.verify(Arrays.copyOfRange(signatureData, 5, signatureData.length)));
        // Reads the counter big-endian, masking each byte to avoid sign extension; for example,
        // the bytes 00 00 01 02 give 258.
        return ((signatureData[1] & 0xff) << 24) | ((signatureData[2] & 0xff) << 16) | ((signatureData[3] & 0xff) << 8) | (signatureData[4] & 0xff);
    }

    private static PublicKey publicKey(byte[] point) throws Exception {
        // The user public key is the raw point on the P-256 curve, which decodePoint turns into a
        // point for the key spec.
        ECNamedCurveParameterSpec curve = ECNamedCurveTable.getParameterSpec("secp256r1");
        return KeyFactory.getInstance("EC", CryptoUtility.BOUNCY_CASTLE_PROVIDER)
                .generatePublic(new ECPublicKeySpec(curve.getCurve().decodePoint(point), curve));
    }

    public static String encode(byte[] bytes) {
        // URL-safe alphabet without padding; the decoder below accepts this unpadded text, so
        // encode and decode round-trip.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    public static byte[] decode(String base64Url) {
        return Base64.getUrlDecoder().decode(base64Url);
    }
}
