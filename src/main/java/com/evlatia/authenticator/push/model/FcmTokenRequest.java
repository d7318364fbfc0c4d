/*
 * Holds the fields of a push token request body. There are only setters, so the values are read
 * when the object is serialized to JSON.
 */
package com.evlatia.authenticator.push.model;

/**
 * A push token request to the push server. Subclasses set the type in their constructor; the JSON
 * fields are type, token, deviceId and provisionToken.
 */
public class FcmTokenRequest {

    /**
     * Left null here; subclasses set it through protected access.
     */
    protected String type;
    private String token;
    private String deviceId;
    private String provisionToken;

    public FcmTokenRequest() {
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setProvisionToken(String provisionToken) {
        this.provisionToken = provisionToken;
    }
}
