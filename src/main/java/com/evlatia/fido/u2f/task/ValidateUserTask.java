/*
 * Checks a username and password with the server and, on success, hands the returned session token
 * to a ValidateUserTaskListener. doInBackground posts a validate_u2f_user request and parses the
 * reply as ValidateUserResponse, an EvlaTiaServerResponse with one extra sessionToken field.
 * onPostExecute runs after it on the main thread: a local failure becomes
 * TaskListener.SERVER_ERROR, a non-zero server code is forwarded with its message, and code 0
 * yields the token.
 */
package com.evlatia.fido.u2f.task;

import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Log;

import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.lib.common.server.JsonHttpPost;

import java.io.IOException;

public class ValidateUserTask extends AsyncTask<String, String, String> {
    private static final String TAG = "ValidateUserTask";
    public static final int USER_VALIDATION_FAILED_ERROR = 9001;

    private final ValidateUserTaskListener mListener;
    private ValidateUserResponse mValidateUserResponse = null;

    /**
     * A separate listener type, because success carries a session token that
     * TaskListener.onTaskSuccess cannot pass.
     */
    public static abstract class ValidateUserTaskListener {
        public abstract void onTaskSuccess(String sessionToken);
        public abstract void onTaskError(String errorMessage, int errorCode);
    }

    private ValidateUserTask(ValidateUserTaskListener listener) {
        mListener = listener;
    }

    public static void runTask(ValidateUserTaskListener listener,
                               String serverUrl,
                               String username,
                               String password) {
        // doInBackground reads params in this order: URL, username, password.
        new ValidateUserTask(listener).execute(serverUrl, username, password);
    }

    @SuppressWarnings("unused")
    @Keep
    public class ValidateUserRequest {

        private final String type;
        private final String username;
        /**
         * The password is held under the field name pw; the object is only handed to
         * JsonHttpPost.postJson and its fields are never read in Java code.
         */
        private final String pw;

        public ValidateUserRequest(String username, String password) {
            this.type = "validate_u2f_user";
            this.username = username;
            this.pw = password;
        }

    }

    @SuppressWarnings("unused")
    @Keep
    public class ValidateUserResponse extends EvlaTiaServerResponse {
        /**
         * No setter exists here; onPostExecute reads the field directly, which the enclosing class
         * may do with a private field of its inner class.
         */
        private String sessionToken;
    }

    @Override
    protected String doInBackground(String... params) {
        Log.v(TAG, "doInBackground: START");

        String serverUrl = params[0];
        String username = params[1];
        String userPassword = params[2];

        ValidateUserRequest validateUserRequest = new ValidateUserRequest(username, userPassword);

        try {
            mValidateUserResponse = JsonHttpPost.postJson(serverUrl, validateUserRequest, ValidateUserResponse.class);
            if (mValidateUserResponse == null) {
                return "Unable to obtain response from server.";
            }
            // The response holds the session token, so only its error code is logged.
            Log.d(TAG, "mValidateUserResponse: errorCode: " + mValidateUserResponse.getErrorCode());
        } catch (IOException ex) {
            ex.printStackTrace();
            return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unable to obtain response from server.";
        }

        Log.v(TAG, "doInBackground: END");

        return null;
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        Log.v(TAG, "onPostExecute: START");

        if (errorMessage == null) {

            if (mValidateUserResponse.getErrorCode() == 0) {
                mListener.onTaskSuccess(mValidateUserResponse.sessionToken);
            } else {
                mListener.onTaskError(mValidateUserResponse.getErrorMessage(), mValidateUserResponse.getErrorCode());
            }

        } else {
            mListener.onTaskError(errorMessage, TaskListener.SERVER_ERROR);
        }

        Log.v(TAG, "onPostExecute: END");
    }

    /**
     * Returns the reply typed as its base class, so the private session token is not reachable
     * through it; null until a reply is parsed.
     */
    public EvlaTiaServerResponse getResponse() { return mValidateUserResponse; }

}
