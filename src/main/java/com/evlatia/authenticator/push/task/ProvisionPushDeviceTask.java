/*
 * Sends a PushProvisionRequest through PushServerTask. The parsed PushProvisionResponse, or the
 * error message and code, is passed to the listener on the UI thread.
 */
package com.evlatia.authenticator.push.task;

import com.evlatia.authenticator.push.model.PushProvisionRequest;
import com.evlatia.authenticator.push.model.PushProvisionResponse;

/**
 * Registers this device with the push server. Error code 9001 means a wrong username or password.
 */
public class ProvisionPushDeviceTask extends PushServerTask<PushProvisionResponse> {

    private final ProvisionPushDeviceTaskListener mListener;

    public static abstract class ProvisionPushDeviceTaskListener {
        public abstract void onTaskSuccess(PushProvisionResponse result);
        public abstract void onTaskError(String message, int errorCode);
    }

    /**
     * Private, so runTask is the only way to create and start one, and each AsyncTask runs only
     * once.
     */
    private ProvisionPushDeviceTask(ProvisionPushDeviceTaskListener listener, String serverUrl) {
        super(serverUrl, PushProvisionResponse.class);
        mListener = listener;
    }

    /**
     * serverUrl is the full push endpoint, AuthenticatorApp.getRestEndpoint(host).
     */
    public static void runTask(ProvisionPushDeviceTaskListener listener, String serverUrl, PushProvisionRequest request) {
        // Unlike FcmTokenTask.runTask, this uses the URL as given, so the caller must already have
        // applied getRestEndpoint.
        new ProvisionPushDeviceTask(listener, serverUrl).execute(request);
    }

    @Override
    protected void onTaskSuccess(PushProvisionResponse response) {
        mListener.onTaskSuccess(response);
    }

    @Override
    protected void onTaskError(String errorMessage, int errorCode) {
        mListener.onTaskError(errorMessage, errorCode);
    }
}
