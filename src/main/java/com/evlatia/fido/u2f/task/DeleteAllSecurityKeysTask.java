/*
 * Asks the server to remove every security key of one user and reports the outcome through a
 * TaskListener. runTask creates and starts the task; doInBackground posts a delete_all_keys
 * request on a worker thread and keeps the parsed reply in mJsonResponse, returning an error
 * string only when no reply was obtained. onPostExecute then runs on the main thread and turns
 * that string, or the reply's error code, into one listener callback.
 */
package com.evlatia.fido.u2f.task;

import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.lib.common.server.JsonHttpPost;
import com.evlatia.ui.LogUtil;

import java.io.IOException;

public class DeleteAllSecurityKeysTask extends AsyncTask<String, String, String> {
    private static final String TAG = "DeleteAllKeys";

    private final TaskListener mListener;
    /**
     * Written by doInBackground and read by onPostExecute and getResponse; it stays null until a
     * reply is parsed, and after a failed post.
     */
    private EvlaTiaServerResponse mJsonResponse = null;

    private DeleteAllSecurityKeysTask(TaskListener listener) {
        mListener = listener;
    }

    public static void runTask(TaskListener listener,
                               String serverUrl,
                               String username) {
        // The varargs order matters: doInBackground reads params[0] as the server URL and
        // params[1] as the username.
        new DeleteAllSecurityKeysTask(listener).execute(serverUrl, username);
    }

    @Override
    protected String doInBackground(String... params) {

        Log.v(TAG, "doInBackground: START");

        String serverUrl = params[0];
        String username = params[1];

        DeleteAllSecurityKeysRequest deleteAllSecurityKeysRequest = new DeleteAllSecurityKeysRequest(username);

        LogUtil.logDebugJsonData(TAG, "serverUrl:\n", serverUrl);

        try {
            mJsonResponse = JsonHttpPost.postJson(serverUrl, deleteAllSecurityKeysRequest, EvlaTiaServerResponse.class);
            if (mJsonResponse == null) {
                return "Unable to obtain response from server.";
            }

            LogUtil.logDebugJsonData(TAG, "json response:\n", mJsonResponse);
        } catch (IOException ex) {
            ex.printStackTrace();
            // Exceptions without a message fall back to the generic text, so a failed post never
            // returns null and is never taken for success.
            return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unable to obtain response from server.";
        }

        Log.v(TAG, "doInBackground: END");

        return null;
    }

    @Override
    protected void onPostExecute(String errorMessage) {

        Log.v(TAG, "onPostExecute: START");

        // A null message means doInBackground stored a non-null reply, so mJsonResponse can be
        // dereferenced here; error code 0 counts as success, and any other code is passed on with
        // the server's message.
        if (errorMessage == null) {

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
    private class DeleteAllSecurityKeysRequest {

        private final String type;
        private final String username;

        public DeleteAllSecurityKeysRequest(String username) {
            this.type = "delete_all_keys";
            this.username = username;
        }

    }

}
