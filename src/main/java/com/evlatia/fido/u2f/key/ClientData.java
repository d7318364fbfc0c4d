/*
 * Holds the type, challenge and origin strings, which are set once in the constructor, never
 * changed and exposed by no accessor.
 */
package com.evlatia.fido.u2f.key;

/**
 * FIDO client data. Its Gson JSON is hashed into the challenge parameter and sent back to the
 * server base64url encoded, so the field names are the FIDO ones.
 */
public class ClientData {

    private final String typ;
    private final String challenge;
    private final String origin;

    public ClientData(String typ, String challenge, String origin) {
        this.typ = typ;
        this.challenge = challenge;
        this.origin = origin;
    }
}
