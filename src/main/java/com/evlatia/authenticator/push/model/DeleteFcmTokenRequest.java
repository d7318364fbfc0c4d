/*
 * Reuses the store-token request but replaces its type, set by the parent constructor, with the
 * device-deletion value.
 */
package com.evlatia.authenticator.push.model;

public class DeleteFcmTokenRequest extends StoreFcmTokenRequest {
    public DeleteFcmTokenRequest() {
        super();
        type = "delete_push_user_device";
    }
}
