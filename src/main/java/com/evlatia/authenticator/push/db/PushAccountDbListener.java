/*
 * Callback notified after a push account row has been inserted and its added timestamp read back.
 */
package com.evlatia.authenticator.push.db;

import com.evlatia.authenticator.push.model.PushAccountItem;

public interface PushAccountDbListener {
    public void pushAccountAdded(PushAccountItem pushAccountItem);
}
