/*
 * Fetches a user's security key list from the server, reusing the pre_sign request type, and
 * reports the result through a TaskListener. runTask returns the started task so the caller can
 * later read the list through getSecurityKeyList; onTaskSuccess itself carries no data. Unlike the
 * sibling tasks, doInBackground collects its error string in a local and returns it at the end.
 */
package com.evlatia.fido.u2f.task;

import android.os.AsyncTask;
import android.support.annotation.Keep;

import com.evlatia.fido.u2f.client.SecurityKey;
import com.evlatia.fido.u2f.client.SecurityKeyList;
import com.evlatia.lib.common.server.JsonHttpPost;

import java.io.IOException;
import java.util.List;

public class GetSecurityKeyListTask extends AsyncTask<String, String, String> {

    private final TaskListener mListener;
    private SecurityKeyList mSecurityKeyList;

    private GetSecurityKeyListTask(TaskListener listener) {
        mListener = listener;
    }

    public static GetSecurityKeyListTask runTask(TaskListener listener,
                               String serverUrlv2,
                               String username) {
        GetSecurityKeyListTask task = new GetSecurityKeyListTask(listener);
        task.execute(serverUrlv2, username);

        return task;
    }

    @Override
    protected String doInBackground(String... params) {

        String serverUrlv2 = params[0];
        String username = params[1];

        String errorMessage = null;

        GetSecurityKeyListRequest getSecurityKeyListRequest = new GetSecurityKeyListRequest(username);

        try {
            mSecurityKeyList = JsonHttpPost.postJson(serverUrlv2, getSecurityKeyListRequest, SecurityKeyList.class);
            if (mSecurityKeyList == null) {
                errorMessage = "Unable to obtain security key list from server.";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // getLocalizedMessage may be null; then both errorMessage and mSecurityKeyList are
            // null, and onPostExecute reports SERVER_ERROR with a null message.
            errorMessage = ex.getLocalizedMessage();
        }

        return errorMessage;
    }

    @Override
    protected void onPostExecute(String errorMessage) {

        // Both checks are needed: a null errorMessage alone does not prove a list arrived, as the
        // catch branch shows.
        if (errorMessage == null && mSecurityKeyList != null) {

            if (mSecurityKeyList.getErrorCode() == 0) {
                mListener.onTaskSuccess();
            } else {
                mListener.onTaskError(mSecurityKeyList.getErrorMessage(), mSecurityKeyList.getErrorCode());
            }

        } else {
            mListener.onTaskError(errorMessage, TaskListener.SERVER_ERROR);
        }
    }

    /**
     * Returns null before the task has parsed a reply or when none was parsed; otherwise the list
     * carried by the reply.
     */
    public List<SecurityKey> getSecurityKeyList() { return mSecurityKeyList == null ? null : mSecurityKeyList.getSecurityKeyList(); }

    @SuppressWarnings("unused")
    @Keep
    private class GetSecurityKeyListRequest {

        private final String type;
        private final String username;

        public GetSecurityKeyListRequest(String username) {
            this.type = "pre_sign";
            this.username = username;
        }

    }

}
