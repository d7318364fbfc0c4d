/*
 * Fetches a U2F request from the server for one user and hands it to an
 * ObtainU2fRequestTaskListener. The caller picks the kind of request with one of the TYPE_
 * constants; doInBackground posts it, then stamps the parsed Request with a number from
 * RequestCounter and a fixed timeout before onPostExecute delivers it. Local failures come back as
 * TaskListener.SERVER_ERROR, server-side failures with the reply's own code and message.
 */
package com.evlatia.fido.u2f.task;

import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlatia.fido.u2f.client.Request;
import com.evlatia.fido.u2f.client.RequestCounter;
import com.evlatia.lib.common.server.JsonHttpPost;
import com.evlatia.ui.LogUtil;

import java.io.IOException;

public class ObtainU2fRequestTask extends AsyncTask<String, String, String> {
    private static final String TAG = "ObtainU2fRequestTask";

    /**
     * Values for the request's type field, chosen by whoever calls runTask.
     */
    public static final String TYPE_ENROLL = "pre_enroll";
    public static final String TYPE_SIGN = "pre_sign";
    public static final String TYPE_SIGN_PUBKEY = "pre_sign_pub";
    /**
     * Set on each Request obtained here once it has been parsed.
     */
    public static final int DEFAULT_TIMEOUT_SECONDS = 30;

    private final ObtainU2fRequestTaskListener mListener;
    private Request mRequest = null;

    private ObtainU2fRequestTask(ObtainU2fRequestTaskListener listener) {
        mListener = listener;
    }

    public static ObtainU2fRequestTask runTask(ObtainU2fRequestTaskListener listener,
                                               String serverUrl,
                                               String username,
                                               String requestType) {
        ObtainU2fRequestTask task = new ObtainU2fRequestTask(listener);
        // The varargs order (URL, type, username) differs from runTask's parameter order;
        // doInBackground reads them in this order, so both must change together.
        task.execute(serverUrl, requestType, username);

        return task;
    }

    @SuppressWarnings("unused")
    @Keep
    private class ObtainU2fRequest {

        private final String type;
        private final String username;

        public ObtainU2fRequest(String type, String username) {
            this.type = type;
            this.username = username;
        }

    }

    @Override
    protected String doInBackground(String... params) {
        Log.v(TAG, "doInBackground: START");

        String serverUrl = params[0];
        String requestType = params[1];
        String username = params[2];

        ObtainU2fRequest obtainU2fRequest = new ObtainU2fRequest(requestType, username);

        LogUtil.logDebugJsonData(TAG, "serverUrl:\n", serverUrl);
        LogUtil.logDebugJsonData(TAG, "json request:\n", obtainU2fRequest);

        try {
            mRequest = JsonHttpPost.postJson(serverUrl, obtainU2fRequest, Request.class);
            if (mRequest == null) {
                return "Unable to obtain U2F Request from server.";
            }

            // Runs after the null check on every parsed reply, so the Request passed to
            // onTaskSuccess always carries a counter value and the default timeout.
            mRequest.setRequestId(RequestCounter.getCounter());
            mRequest.setTimeoutSeconds(DEFAULT_TIMEOUT_SECONDS);

            LogUtil.logDebugJsonData(TAG, "json response:\n", mRequest);
        } catch (IOException ex) {
            ex.printStackTrace();
            return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unable to obtain U2F Request from server.";
        }

        Log.v(TAG, "doInBackground: END");

        return null;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        Log.v(TAG, "onPostExecute: START");

        if (errorMessage == null) {

            // A null errorMessage implies mRequest is non-null; code 0 hands the Request itself to
            // the listener.
            if (mRequest.getErrorCode() == 0) {
                mListener.onTaskSuccess(mRequest);
            } else {
                mListener.onTaskError(mRequest.getErrorMessage(), mRequest.getErrorCode());
            }

        } else {
            mListener.onTaskError(errorMessage, TaskListener.SERVER_ERROR);
        }

        Log.v(TAG, "onPostExecute: END");
    }

}
