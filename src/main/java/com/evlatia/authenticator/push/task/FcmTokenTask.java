/*
 * Wraps PushServerTask for token requests. runTask builds the endpoint from the host and starts
 * the background post. The result reaches the caller's listener on the UI thread, and the response
 * body is dropped.
 */
package com.evlatia.authenticator.push.task;

import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.authenticator.push.model.FcmTokenRequest;
import com.evlatia.fido.u2f.task.TaskListener;
import com.evlatia.lib.common.server.EvlaTiaServerResponse;

/**
 * Adds or deletes this device's push token for a push account on the push server.
 */
public class FcmTokenTask extends PushServerTask<EvlaTiaServerResponse> {

    private final FcmTokenTaskListener mListener;

    public static abstract class FcmTokenTaskListener extends TaskListener {
    }

    private FcmTokenTask(FcmTokenTaskListener listener, String serverUrl) {
        super(serverUrl, EvlaTiaServerResponse.class);
        mListener = listener;
    }

    /**
     * server is the push account's bare host; the request goes to its push endpoint.
     */
    public static void runTask(FcmTokenTaskListener listener, FcmTokenRequest request, String server) {
        new FcmTokenTask(listener, AuthenticatorApp.getRestEndpoint(server)).execute(request);
    }

    @Override
    protected void onTaskSuccess(EvlaTiaServerResponse response) {
        // The listener gets no response object; success only means errorCode was 0.
        mListener.onTaskSuccess();
    }

    @Override
    protected void onTaskError(String errorMessage, int errorCode) {
        mListener.onTaskError(errorMessage, errorCode);
    }
}
