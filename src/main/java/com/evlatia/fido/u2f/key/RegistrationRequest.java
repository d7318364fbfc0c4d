/*
 * Builds and parses the registration request message, which is the 32-byte challenge hash followed
 * by the 32-byte application hash. The string constructor hashes the Gson JSON of a ClientData and
 * the origin. The byte-array constructor only slices the two hashes back out and leaves clientData
 * null. getApduCommand wraps the 64 bytes into an APDU.
 */
package com.evlatia.fido.u2f.key;

import com.google.gson.Gson;
import com.evlatia.fido.u2f.client.RegisterRequest;
import com.evlatia.obfuscate.fido.crypto.CryptoUtility;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class RegistrationRequest implements RawMessage {


    public RegistrationRequest(byte[] rawRegistrationRequestArray) {
        this.rawMessage = rawRegistrationRequestArray;
        this.clientData = null;
        int idx = 0;
        // Only the first 64 bytes are read. copyOfRange pads with zeros if the array is shorter,
        // and a null array throws.
        this.challengeHash = Arrays.copyOfRange(rawRegistrationRequestArray, idx, idx += CHALLENGE_LEN);
        this.applicationHash = Arrays.copyOfRange(rawRegistrationRequestArray, idx, idx += APPLICATION_LEN);
    }

    /**
     * The type string for client data
     */
    public static final String REGISTRATION_TYPE = "navigator.id.finishEnrollment";

    public static final int CHALLENGE_POS = 0;
    public static final int CHALLENGE_LEN = 32;

    public static final int APPLICATION_POS = 32;
    public static final int APPLICATION_LEN = 32;

    public static final int MESSAGE_LEN = 64;

    private final byte[] challengeHash;
    private final byte[] applicationHash;

    private final ClientData clientData;
    private final byte[] rawMessage;

    public RegistrationRequest(RegisterRequest registerRequest) {
        // The register request's appId serves as the origin for both hashes.
        this(registerRequest.getChallenge(), registerRequest.getAppId());
    }

    public RegistrationRequest(String challenge, String origin) {
        this.clientData = new ClientData(REGISTRATION_TYPE, challenge, origin);
        // The hash covers the exact JSON Gson writes for clientData, so changing ClientData's
        // fields or their serialization changes it.
        this.challengeHash = CryptoUtility.sha256(new Gson().toJson(clientData));
        this.applicationHash = CryptoUtility.sha256(origin);
        // rawMessage = challengeHash + applicationHash
        rawMessage = new byte[CHALLENGE_LEN + APPLICATION_LEN];
        ByteBuffer.wrap(rawMessage).put(challengeHash).put(applicationHash);
    }

    public byte[] getChallengeHash() {
        return challengeHash;
    }

    public byte[] getApplicationHash() {
        return applicationHash;
    }

    public ClientData getClientData() {
        return clientData;
    }

    @Override
    public byte[] getRawMessage() {
        return rawMessage;
    }

    /**
     * Instruction 0x01 with P1 and P2 zero; only the Lc and Le width varies. A 64-byte payload
     * gives 73 command bytes extended or 70 short.
     */
    public ApduCommand getApduCommand(boolean extendedLength) throws U2fApduException {
        return new ApduCommand(
                (byte) 0x00,
                (byte) 0x01,
                (byte) 0x00,
                (byte) 0x00,
                getRawMessage(),
                extendedLength);
    }

}
