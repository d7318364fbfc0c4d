/*
 * Carries a device's push registration as a JSON body, with a fixed type and fields filled by
 * setters.
 */
package com.evlatia.authenticator.push.model;

import com.google.gson.annotations.SerializedName;

/**
 * Registers this device for push with the push server. Username and password are set only for
 * provisioning links that require authentication; unset fields are left out of the JSON.
 */
public class PushProvisionRequest {

    /**
     * Final with an initializer, so every request sends this type; Gson still writes final
     * instance fields.
     */
    private final String type = "provision_push_device";
    private String deviceId;
    private String token;
    private String deviceName;
    private String username;
    /**
     * Sent under the JSON key pw, not password.
     */
    @SerializedName("pw")
    private String password;

    public PushProvisionRequest() {
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
