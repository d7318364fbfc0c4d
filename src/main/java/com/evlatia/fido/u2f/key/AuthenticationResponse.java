package com.evlatia.fido.u2f.key;

import com.evlatia.fido.u2f.U2fException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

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
            counter = in.readInt();

            signature = new byte[in.available()];
            in.readFully(signature);

        } catch (IOException e) {
            throw new U2fException("Error when parsing raw RegistrationResponse", e);
        }

    }

    public AuthenticationResponse(byte userPresence, int sessionCounter, byte[] authResponseSignature) {
        // The given values are not stored
        this.userPresence = 0;
        this.counter = 0;
        this.signature = null;
        rawMessage = null;
    }

    @Override
    public byte[] getRawMessage() {
        return rawMessage;
    }

    public boolean isSignatureValid() {
        //TODO - add validation to the signature data
        return true;
    }
}
