/*
 * Asks the server to send a one-time password to a user by the chosen delivery method and reports
 * the outcome to a TaskListener. doInBackground posts a send_oath_otp request from a worker thread
 * and keeps the parsed reply; onPostExecute, on the main thread, then calls onTaskSuccess for
 * error code 0, or onTaskError with the server's message or a local one.
 */
package com.evlatia.fido.u2f.task;

import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.lib.common.server.JsonHttpPost;
import com.evlatia.ui.LogUtil;

import java.io.IOException;

public class SendOtpTask extends AsyncTask<String, String, String> {
    private static final String TAG = "SendOtpTask";

    /**
     * Values for deliveryMethod; runTask passes its otpDeliveryMethod argument through unchanged,
     * so whatever string the caller gives is sent as is.
     */
    public static final String OTP_DELIVERY_METHOD_SMS = "0";
    public static final String OTP_DELIVERY_METHOD_EMAIL = "1";

    private final TaskListener mListener;
    private EvlaTiaServerResponse mJsonResponse = null;

    private SendOtpTask(TaskListener listener) {
        mListener = listener;
    }

    public static void runTask(TaskListener listener,
                               String serverUrl,
                               String username,
                               String otpDeliveryMethod) {
        // The varargs order URL, username, delivery method must match how doInBackground reads
        // params.
        new SendOtpTask(listener).execute(serverUrl, username, otpDeliveryMethod);
    }

    @Override
    protected String doInBackground(String... params) {

        Log.v(TAG, "doInBackground: START");

        String serverUrl = params[0];
        String username = params[1];
        String otpDeliveryMethod = params[2];

        SendOtpRequest sendOtpRequest = new SendOtpRequest(username, otpDeliveryMethod);

        LogUtil.logDebugJsonData(TAG, "serverUrl:\n", serverUrl);

        try {
            mJsonResponse = JsonHttpPost.postJson(serverUrl, sendOtpRequest, EvlaTiaServerResponse.class);
            if (mJsonResponse == null) {
                return "Unable to obtain response from server.";
            }

            LogUtil.logDebugJsonData(TAG, "json response:\n", mJsonResponse);
        } catch (IOException ex) {
            ex.printStackTrace();
            // A message-less exception still yields the generic text, because a null return here
            // would be read as success.
            return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unable to obtain response from server.";
        }

        Log.v(TAG, "doInBackground: END");

        return null;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        Log.v(TAG, "onPostExecute: START");

        // Null here means a reply was stored, so mJsonResponse is non-null; only error code 0
        // counts as success.
        if (errorMessage == null) {

            if (mJsonResponse.getErrorCode() == 0) {
                mListener.onTaskSuccess();
            } else {
                mListener.onTaskError(mJsonResponse.getErrorMessage(), mJsonResponse.getErrorCode());
            }

        } else {
            mListener.onTaskError(errorMessage, TaskListener.SERVER_ERROR);
        }

        Log.v(TAG, "onPostExecute: END");
    }

    public EvlaTiaServerResponse getResponse() { return mJsonResponse; }

    @SuppressWarnings("unused")
    @Keep
    private class SendOtpRequest {

        private final String type;
        private final String deliveryMethod;
        private final String username;
        private final String psn;

        public SendOtpRequest(String username, String deliveryMethod) {
            this.type = "send_oath_otp";
            // psn is fixed for every request; only username and deliveryMethod vary with the
            // caller.
            this.psn = "";
            this.username = username;
            this.deliveryMethod = deliveryMethod;
        }

    }

}
