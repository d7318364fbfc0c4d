/*
 * Sends a user's one-time password to the server for checking and reports the verdict through a
 * TaskListener. doInBackground posts a validate_oath_otp request on a worker thread and keeps the
 * parsed reply; onPostExecute, on the main thread, reports error code 0 as success and forwards
 * any other code, or SERVER_ERROR when no reply arrived.
 */
package com.evlatia.fido.u2f.task;

import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.lib.common.server.JsonHttpPost;
import com.evlatia.ui.LogUtil;

import java.io.IOException;

public class ValidateOtpTask extends AsyncTask<String, String, String> {
    private static final String TAG = "ValidateOtpTask";

    private final TaskListener mListener;
    private EvlaTiaServerResponse mJsonResponse = null;

    private ValidateOtpTask(TaskListener listener) {
        mListener = listener;
    }

    public static void runTask(TaskListener listener,
                               String serverUrl,
                               String username,
                               String otp) {
        // The varargs order URL, username, otp must match how doInBackground reads params.
        new ValidateOtpTask(listener).execute(serverUrl, username, otp);
    }

    @Override
    protected String doInBackground(String... params) {

        Log.v(TAG, "doInBackground: START");

        String serverUrl = params[0];
        String username = params[1];
        String otp = params[2];

        ValidateOtpRequest validateOtpRequest = new ValidateOtpRequest(username, otp);

        LogUtil.logDebugJsonData(TAG, "serverUrl:\n", serverUrl);

        try {
            mJsonResponse = JsonHttpPost.postJson(serverUrl, validateOtpRequest, EvlaTiaServerResponse.class);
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

        // A null message means a non-null reply was stored; a rejected password arrives as a
        // non-zero server code, not as SERVER_ERROR.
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
    private class ValidateOtpRequest {

        private final String type;
        private final String otp;
        private final String username;
        private final String psn;

        /**
         * type and psn are fixed; the caller's otp and username are the only values that vary
         * between requests.
         */
        public ValidateOtpRequest(String username, String otp) {
            this.type = "validate_oath_otp";
            this.psn = "";
            this.username = username;
            this.otp = otp;
        }

    }

}
