/*
 * Runs JsonHttpPost on a background thread and reports the outcome on the UI thread.
 * doInBackground keeps the parsed response in a field and returns only an error text, which
 * onPostExecute uses to choose the callback.
 */
package com.evlatia.authenticator.push.task;

import android.os.AsyncTask;
import android.util.Log;

import com.evlatia.fido.u2f.task.TaskListener;
import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.lib.common.server.JsonHttpPost;

import java.io.IOException;

/**
 * Posts one request to the push server in the background. On the UI thread, errorCode 0 gives
 * onTaskSuccess; a server error gives its message and code, and no response or an I/O failure
 * gives TaskListener.SERVER_ERROR.
 */
abstract class PushServerTask<R extends EvlaTiaServerResponse> extends AsyncTask<Object, Void, String> {
    private static final String TAG = "PushServerTask";

    private final String mServerUrl;
    private final Class<R> mResponseClass;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order. It
     * is non-null whenever no error text is returned.
     */
    private R mResponse = null;

    PushServerTask(String serverUrl, Class<R> responseClass) {
        mServerUrl = serverUrl;
        mResponseClass = responseClass;
    }

    @Override
    protected String doInBackground(Object... request) {
        try {
            // Only the first argument is posted, so execute needs at least one request; any
            // further arguments are ignored.
            mResponse = JsonHttpPost.postJson(mServerUrl, request[0], mResponseClass);
            if (mResponse == null) {
                return "Unable to obtain response from server.";
            }
            Log.d(TAG, "doInBackground: errorCode: " + mResponse.getErrorCode());
        } catch (IOException ex) {
            ex.printStackTrace();
            return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unable to obtain response from server.";
        }
        return null;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        if (errorMessage != null) {
            onTaskError(errorMessage, TaskListener.SERVER_ERROR);
        } else if (mResponse.getErrorCode() == 0) {
            onTaskSuccess(mResponse);
        } else {
            onTaskError(mResponse.getErrorMessage(), mResponse.getErrorCode());
        }
    }

    protected abstract void onTaskSuccess(R response);

    protected abstract void onTaskError(String errorMessage, int errorCode);
}
