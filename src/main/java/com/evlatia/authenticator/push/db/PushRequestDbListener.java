/*
 * Callbacks fired after a push request row is inserted, or after its status is changed by app
 * request ID.
 */
package com.evlatia.authenticator.push.db;

import com.evlatia.authenticator.push.model.PushRequestItem;

public interface PushRequestDbListener {

    public void pushRequestAdded(PushRequestItem pushRequestItem);
    public void pushRequestUpdated(String appReqId, String newStatus);
}
