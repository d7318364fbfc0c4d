/*
 * Sets the inherited type field to the device-add value after the parent constructor runs.
 */
package com.evlatia.authenticator.push.model;

public class StoreFcmTokenRequest extends FcmTokenRequest {
    public StoreFcmTokenRequest() {
        super();
        type = "add_push_user_device";
    }
}
