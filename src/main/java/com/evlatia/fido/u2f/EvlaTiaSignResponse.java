/*
 * Copies the key handle, client data and signature from a U2F SignResponse at construction. The
 * caller adds the user, challenge, session id and version before the object is serialized, and the
 * type is always sign.
 */
package com.evlatia.fido.u2f;

import com.evlatia.fido.u2f.client.SignResponse;

/**
 * U2F sign response posted to the auth server, with the user and the sign request it answers.
 */
public class EvlaTiaSignResponse {

    public static final String TYPE_SIGN = "sign";

    /**
     * Final and initialized, so every instance carries the type sign.
     */
    private final String type = TYPE_SIGN;
    private String username;
    private String challenge;
    private String sessionId;
    private String version;
    private final String keyHandle;
    private final String clientData;
    private final String signatureData;

    public EvlaTiaSignResponse(SignResponse signResponse) {
        keyHandle = signResponse.getKeyHandle();
        clientData = signResponse.getClientData();
        signatureData = signResponse.getSignatureData();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setChallenge(String challenge) {
        this.challenge = challenge;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
