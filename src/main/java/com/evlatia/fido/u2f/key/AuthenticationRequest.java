/*
 * Builds and parses the authentication request message: a 32-byte challenge hash, a 32-byte
 * application hash, one key-handle length byte, then the key handle. The string constructors hash
 * the Gson JSON of a ClientData and the origin, then pack the fields into rawMessage. The
 * byte-array constructor slices an existing message the same way but cannot recover ClientData.
 * buildAuthenticateRequestList turns sign requests into these objects, tags each with its position
 * and moves those matching a transport to the front; getApduCommand wraps the raw message into an
 * APDU.
 */
package com.evlatia.fido.u2f.key;

import android.util.Base64;

import com.google.gson.Gson;
import com.evlatia.fido.u2f.client.SignRequest;
import com.evlatia.obfuscate.fido.crypto.CryptoUtility;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AuthenticationRequest implements RawMessage {

    public AuthenticationRequest() {
        rawMessage = null;
        challengeHash = null;
        applicationHash = null;
        keyHandleLength = 0;
        keyHandleLengthByte = 0;
        keyHandle = null;
        clientData = null;
    }

    /**
     * The type string for client data
     */
    public static final String AUTHENTICATION_TYPE = "navigator.id.getAssertion";

    /**
     * These offsets and lengths describe the raw layout; KEY_HANDLE_LENGTH_POS works out to 64 and
     * KEY_HANDLE_POS to 65.
     */
    public static final int CHALLENGE_POS = 0;
    public static final int CHALLENGE_LEN = 32;

    public static final int APPLICATION_POS = 32;
    public static final int APPLICATION_LEN = 32;

    public static final int KEY_HANDLE_LENGTH_POS = CHALLENGE_LEN + APPLICATION_LEN;
    public static final int KEY_HANDLE_POS = KEY_HANDLE_LENGTH_POS + 1;

    private final byte[] rawMessage;

    private final byte[] challengeHash;
    private final byte[] applicationHash;

    private final int keyHandleLength;
    private final byte keyHandleLengthByte;

    private final byte[] keyHandle;

    private final ClientData clientData;

    /**
     * Appended index so that we can match received response to the original request
     */
    private transient int requestIndex;

    /**
     * Constructor that uses raw byte[] input. The input bytes are parsed out into the respective
     * class variables (challengeHash, applicationHash, keyHandleLength, keyHandleLengthByte, and
     * keyHandle). The clientData is not built as we are unable to back into the original
     * challenge and origin.
     *
     * @param rawAuthenticationRequestArray
     */
    public AuthenticationRequest(byte[] rawAuthenticationRequestArray) {
        this.rawMessage = rawAuthenticationRequestArray;
        int idx = 0;
        this.challengeHash = Arrays.copyOfRange(rawAuthenticationRequestArray, idx, idx += CHALLENGE_LEN);
        this.applicationHash = Arrays.copyOfRange(rawAuthenticationRequestArray, idx, idx += APPLICATION_LEN);
        // The mask reads the length byte as unsigned, so 0x80 gives 128 rather than -128.
        this.keyHandleLength = 0x000000ff & rawAuthenticationRequestArray[idx];
        this.keyHandleLengthByte = rawAuthenticationRequestArray[idx];
        // Arguments evaluate left to right: ++idx makes the start 65, then idx += keyHandleLength
        // sets the end. A 64-byte handle is therefore copied from 65 to 129. If the array ends
        // before that end index, copyOfRange pads the handle with zeros.
        this.keyHandle = Arrays.copyOfRange(rawAuthenticationRequestArray, ++idx, idx += keyHandleLength);
        this.clientData = null;
    }

    /**
     * Constructor that prepares the fields for the raw message. It builds the clientData from
     * the challenge and origin. It then builds the raw message with the following fields:
     * 1. challenge hash
     * 2. application hash
     * 3. keyHandle length
     * 4. keyHandle
     *
     * @param challenge
     * @param origin
     * @param keyHandleBase64
     */
    public AuthenticationRequest(String challenge, String origin, String keyHandleBase64) {
        // The key handle arrives as URL-safe Base64 without padding or line breaks and is decoded
        // before use.
        this(challenge, origin, Base64.decode(keyHandleBase64, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE));
    }

    /**
     * Constructor that prepares the fields for the raw message. It builds the clientData from
     * the challenge and origin. It then builds the raw message with the following fields:
     * 1. challenge hash
     * 2. application hash
     * 3. keyHandle length
     * 4. keyHandle
     *
     * @param challenge
     * @param origin
     * @param keyHandle
     */
    public AuthenticationRequest(String challenge, String origin, byte[] keyHandle) {
        this.clientData = new ClientData(AUTHENTICATION_TYPE, challenge, origin);
        // The challenge hash covers the exact JSON text Gson produces for clientData, so any
        // change to ClientData's fields or their serialization changes this hash.
        this.challengeHash = CryptoUtility.sha256(new Gson().toJson(clientData));
        this.applicationHash = CryptoUtility.sha256(origin);
        this.keyHandleLength = keyHandle.length;
        this.keyHandleLengthByte = (byte) (keyHandle.length & 0x000000ff);
        this.keyHandle = keyHandle;

        // The buffer is sized for 32-byte hashes; a 64-byte key handle gives 32 + 32 + 1 + 64 =
        // 129 bytes.
        rawMessage = new byte[CHALLENGE_LEN + APPLICATION_LEN + keyHandle.length + 1];
        ByteBuffer.wrap(rawMessage)
                .put(challengeHash)
                .put(applicationHash)
                .put(keyHandleLengthByte)
                .put(this.keyHandle);

    }

    /**
     * Creates a list of authentication requests, filtering out each request by preference to the
     * current targetTransport. After the filtering has completed the authentication challenge
     * with the given transport will be sent first and the order of the remaining authentications
     * will be the same as their order in signRequestList.
     *
     * @param signRequestList Authentication requests, in order.
     * @param targetTransport The transport to match ahead of all other challenges.
     * @return The list of authentication requests, sorted by the requested transport first.
     */
    public static List<AuthenticationRequest> buildAuthenticateRequestList(
            List<SignRequest> signRequestList,
            String targetTransport) {
        List<AuthenticationRequest> authenticationRequestList = new ArrayList<>();
        // Starts at -1 and is incremented before use, so the first request gets index 0. Null
        // entries also advance it, keeping each index equal to the request's position in
        // signRequestList.
        int requestIdx = -1;
        for (SignRequest signRequest : signRequestList) {
            requestIdx++;
            if (signRequest != null) {
                // Would be nice to have ClientData available...
                AuthenticationRequest authenticationRequest = new AuthenticationRequest
                        (signRequest.getChallenge(), signRequest.getAppId(), signRequest.getKeyHandle());
                authenticationRequest.requestIndex = requestIdx;
                // Match the preferred transport to the top of the authentication attempt list.
                if (targetTransport != null && signRequest.getTransports() != null
                        && signRequest.getTransports().contains(targetTransport)) {
                    // Each match is inserted at position 0, so matches end up ahead of the rest
                    // but in reverse input order. With A(usb), B(nfc), C(usb) and target usb, the
                    // list becomes C, A, B.
                    authenticationRequestList.add(0, authenticationRequest);
                } else {
                    authenticationRequestList.add(authenticationRequest);
                }
            } else {
                // Null sign requests stay as null entries at the end of the list so far, so
                // callers must skip nulls in the result.
                authenticationRequestList.add(null);
            }
        }
        return authenticationRequestList;
    }

    public byte[] getChallengeHash() {
        return challengeHash;
    }

    public byte[] getApplicationHash() {
        return applicationHash;
    }

    public int getKeyHandleLength() {
        return keyHandleLength;
    }

    public byte getKeyHandleLengthByte() {
        return keyHandleLengthByte;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public ClientData getClientData() {
        return clientData;
    }

    @Override
    public byte[] getRawMessage() {
        return rawMessage;
    }

    public ApduCommand getApduCommand(byte p1, boolean extendedLength) throws U2fApduException {
        // Class 0x00, instruction 0x02 and P2 0x00 are fixed; the caller chooses P1 and whether Lc
        // and Le use the extended form.
        return new ApduCommand(
                (byte) 0x00,
                (byte) 0x02,
                p1,
                (byte) 0x00,
                getRawMessage(),
                extendedLength);
    }

    public int getRequestIndex() {
        return requestIndex;
    }

}
