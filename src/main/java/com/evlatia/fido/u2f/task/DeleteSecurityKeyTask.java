/*
 * Asks the server to delete one named security key of a user and reports the outcome through a
 * TaskListener. runTask creates and starts the task with three string arguments; doInBackground
 * posts a delete_key request on a worker thread and keeps the parsed reply. onPostExecute, on the
 * main thread, turns a local error string into SERVER_ERROR, or else forwards the reply's code,
 * treating 0 as success.
 */
package com.evlatia.fido.u2f.task;

import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.lib.common.server.JsonHttpPost;
import com.evlatia.ui.LogUtil;

import java.io.IOException;

public class DeleteSecurityKeyTask extends AsyncTask<String, String, String> {
    private static final String TAG = "DeleteKey";

    /**
     * Values for the request's securityKeyType field; DeleteSecurityKeyRequest always sends
     * SECURITY_KEY_TYPE_KEY_HANDLE.
     */
    public static final String SECURITY_KEY_TYPE_KEY_HANDLE = "0";
    public static final String SECURITY_KEY_TYPE_KEY_NAME = "1";


    private final TaskListener mListener;
    private EvlaTiaServerResponse mJsonResponse = null;

    private DeleteSecurityKeyTask(TaskListener listener) {
        mListener = listener;
    }

    public static void runTask(TaskListener listener,
                               String serverUrlv2,
                               String username,
                               String securityKeyName) {
        // Order matters: doInBackground reads params[0] as the URL, params[1] as the username and
        // params[2] as the key name.
        new DeleteSecurityKeyTask(listener).execute(serverUrlv2, username, securityKeyName);
    }

    @Override
    protected String doInBackground(String... params) {

        Log.v(TAG, "doInBackground: START");

        String serverUrl = params[0];
        String username = params[1];
        String securityKeyName = params[2];

        DeleteSecurityKeyRequest deleteSecurityKeyRequest = new DeleteSecurityKeyRequest(username, securityKeyName);

        LogUtil.logDebugJsonData(TAG, "serverUrl:\n", serverUrl);

        try {
            mJsonResponse = JsonHttpPost.postJson(serverUrl, deleteSecurityKeyRequest, EvlaTiaServerResponse.class);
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

        if (errorMessage == null) {

            // Reached only after a non-null reply was stored; 0 is success, and any other code is
            // forwarded with the server's own message.
            if (mJsonResponse.getErrorCode() == 0) {
                mListener.onTaskSuccess();
            } else {
                mListener.onTaskError(mJsonResponse.getErrorMessage(), mJsonResponse.getErrorCode());
            }

        } else {
            mListener.onTaskError(errorMessage, TaskListener.SERVER_ERROR);
        }
    }

    public EvlaTiaServerResponse getResponse() { return mJsonResponse; }

    @SuppressWarnings("unused")
    @Keep
    private class DeleteSecurityKeyRequest {

        private final String type;
        private final String securityKeyType;
        private final String username;
        private final String securityKeyName;

        public DeleteSecurityKeyRequest(String username, String securityKeyName) {
            this.type = "delete_key";
            this.securityKeyType = SECURITY_KEY_TYPE_KEY_HANDLE;
            this.username = username;
            this.securityKeyName = securityKeyName;
        }

    }

}
