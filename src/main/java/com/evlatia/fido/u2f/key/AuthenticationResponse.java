/*
 * Holds an authentication response as a user-presence byte, a four-byte counter and a signature,
 * either parsed from raw bytes or packed from those values. isSignatureValid rebuilds the signed
 * data from the matching AuthenticationRequest and checks it with the registered public key.
 */
package com.evlatia.fido.u2f.key;

import com.evlatia.fido.u2f.U2fException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;

public class AuthenticationResponse implements RawMessage {

    public static final int CHALLENGE_POS = 0;
    public static final int CHALLENGE_LEN = 32;

    public static final int APPLICATION_POS = 32;
    public static final int APPLICATION_LEN = 32;

    public static final int KEY_HANDLE_LENGTH_POS = CHALLENGE_LEN + APPLICATION_LEN;
    public static final int KEY_HANDLE_POS = KEY_HANDLE_LENGTH_POS + 1;


    private final byte userPresence;
    private final int counter;
    private final byte[] signature;


    private final byte[] rawMessage;


    public AuthenticationResponse(byte[] rawAuthenticationResponseArray) throws U2fException {
        this.rawMessage = rawAuthenticationResponseArray;
        try {

            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawAuthenticationResponseArray));
            userPresence = in.readByte();
            // readInt reads four bytes big-endian. Input shorter than five bytes throws
            // EOFException, which is reported as U2fException.
            counter = in.readInt();

            // available() on the byte-array stream counts the bytes left, so the signature is
            // everything after the first five. A 75-byte response yields a 70-byte signature, and
            // a 5-byte one an empty signature.
            signature = new byte[in.available()];
            in.readFully(signature);

        } catch (IOException e) {
            throw new U2fException("Error when parsing raw RegistrationResponse", e);
        }

    }

    public AuthenticationResponse(byte userPresence, int sessionCounter, byte[] authResponseSignature) {
        this.userPresence = userPresence;
        this.counter = sessionCounter;
        this.signature = authResponseSignature;
        // The 5 covers the presence byte plus the four counter bytes, written big-endian just as
        // the parser reads them.
        rawMessage = ByteBuffer.allocate(5 + authResponseSignature.length).put(userPresence).putInt(sessionCounter)
                .put(authResponseSignature).array();
    }

    @Override
    public byte[] getRawMessage() {
        return rawMessage;
    }

    /**
     * Verifies the ECDSA signature over the application hash, user presence, counter and client
     * data hash of the request, with the public key that the key's registration returned.
     */
    public boolean isSignatureValid(AuthenticationRequest request, PublicKey userPublicKey) {
        try {
            Signature ecdsaSignature = Signature.getInstance("SHA256withECDSA");
            ecdsaSignature.initVerify(userPublicKey);
            // The update order must be application hash, then presence byte with counter, then
            // challenge hash. Reordering changes the signed bytes, and every check fails.
            ecdsaSignature.update(request.getApplicationHash());
            ecdsaSignature.update(ByteBuffer.allocate(5).put(userPresence).putInt(counter).array());
            ecdsaSignature.update(request.getChallengeHash());
            return ecdsaSignature.verify(signature);
        } catch (GeneralSecurityException e) {
            // Bad keys, unknown algorithms and malformed signatures all yield false rather than an
            // exception.
            return false;
        }
    }
}
