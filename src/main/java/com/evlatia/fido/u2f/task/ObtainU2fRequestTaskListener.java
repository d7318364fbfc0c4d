/*
 * Callback pair for ObtainU2fRequestTask: the fetched Request on success, otherwise message and
 * code.
 */
package com.evlatia.fido.u2f.task;

import com.evlatia.fido.u2f.client.Request;

public abstract class ObtainU2fRequestTaskListener {
    public abstract void onTaskSuccess(Request request);
    public abstract void onTaskError(String errorMessage, int errorCode);
}
