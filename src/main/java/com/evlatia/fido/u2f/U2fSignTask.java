/*
 * Runs one U2F sign step off the main thread. doInBackground parses the client's JSON reply with
 * Gson. For a sign response it copies the username and the matching request's challenge, session
 * id and version into an EvlaTiaSignResponse and posts it to the server URL. For a client error it
 * builds the server-response object locally instead of posting. The background step leaves its
 * outcome in mEvlaTiaServerResponse and returns null, or returns a message string on failure;
 * onPostExecute then reads both on the UI thread and calls the listener.
 */
package com.evlatia.fido.u2f;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evlatia.fido.u2f.client.Request;
import com.evlatia.fido.u2f.client.Response;
import com.evlatia.fido.u2f.client.ResponseData;
import com.evlatia.fido.u2f.client.ResponseDataJsonDeserializer;
import com.evlatia.fido.u2f.client.SignRequest;
import com.evlatia.fido.u2f.client.SignResponse;
import com.evlatia.lib.common.server.EvlaTiaServerResponse;
import com.evlatia.fido.u2f.task.TaskListener;
import com.evlatia.lib.common.server.JsonHttpPost;

import java.io.IOException;

/**
 * The String result is an error message; null means the outcome is held in mEvlaTiaServerResponse
 * instead.
 */
public class U2fSignTask extends AsyncTask<String, String, String> {

    private static final String TAG = "U2fSignTask";
    
    private Request mRequest;
    private TaskListener mListener;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs these two in that order,
     * so the UI thread sees the value set by the worker thread.
     */
    private EvlaTiaServerResponse mEvlaTiaServerResponse = null;
    
    public U2fSignTask(Request request, TaskListener listener) {
        Log.v(TAG, "U2fSignTask([mRequest, TaskListener]): START");
        mRequest = request;
        mListener = listener;
    }
    
    @Override
    protected String doInBackground(String... params) {
        Log.v(TAG, "doInBackground([params]): START");
        // param[0] url
        // param[1] json string
        // param[2] username
        //use gson to deserialize the JSON response as a Response
        String serverUrl = params[0];
        String json = params[1];
        String username = params[2];
        
        // The deserializer is registered for ResponseData so that the reply's response data
        // becomes a concrete SignResponse or Error, which the instanceof checks below depend on.
        Gson gson = new GsonBuilder().registerTypeAdapter(ResponseData.class, 
                                                          new ResponseDataJsonDeserializer())
                                                                  .create();
        Response response = gson.fromJson(json, Response.class);

        ResponseData responseData = response.getResponseData();

        if (responseData instanceof SignResponse) {
            // create an EvlaTia SignResponse
            EvlaTiaSignResponse evlaTiaSignResponse = 
                    new EvlaTiaSignResponse((SignResponse)responseData);
            
            // use key handle to find corresponding SignRequest
            String keyHandle = ((SignResponse)responseData).getKeyHandle();
            SignRequest signRequest = null;
            // The reply names only a key handle, so the original request list is scanned for the
            // entry with an equal handle, and the first match is used.
            for (SignRequest sr : mRequest.getSignRequestList()) {
                if (sr.getKeyHandle().equals(keyHandle)) {
                    signRequest = sr;
                    break;
                }
            }
            
            evlaTiaSignResponse.setUsername(username);
            // Challenge, session id and version are taken from the matched request, not from the
            // client's reply.
            evlaTiaSignResponse.setChallenge(signRequest.getChallenge());
            evlaTiaSignResponse.setSessionId(signRequest.getSessionId());
            evlaTiaSignResponse.setVersion(signRequest.getVersion());
        
            try {
                mEvlaTiaServerResponse = 
                        JsonHttpPost.postJson(serverUrl, 
                                              evlaTiaSignResponse, 
                                              EvlaTiaServerResponse.class);
                // A null post result is turned into a fixed message so that onPostExecute takes
                // its error branch.
                if (mEvlaTiaServerResponse == null) {
                    return "Unable to obtain response from server.";
                }
            } catch (IOException ex) {
                // Falls back to the fixed text when the exception has no localized message,
                // because a null return would be read as success.
                return ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unable to obtain response from server.";
            }
        } else if (responseData instanceof com.evlatia.fido.u2f.client.Error) {
            // create custom EvlaTiaServerResponse
            mEvlaTiaServerResponse = new EvlaTiaServerResponse();
            com.evlatia.fido.u2f.client.Error error = 
                    (com.evlatia.fido.u2f.client.Error)responseData;
            // The error is reduced to its numeric code and message, so onPostExecute handles a
            // client error the same way as an error returned by the server.
            mEvlaTiaServerResponse.setErrorCode(error.getErrorCode().getCode());
            mEvlaTiaServerResponse.setErrorMessage(error.getErrorMessage());
        }

        Log.v(TAG, "doInBackground: END");
        return null;
    }
    
    @Override
    protected void onPostExecute(String result) {
        Log.v(TAG, "onPostExecute([serverResponse]): START");
        // test server response to determine if authentication was successful
        if (result == null) {
            // An error code of 0 counts as success; any other code is passed to the listener
            // together with its message.
            if (mEvlaTiaServerResponse.getErrorCode() == 0) {
                mListener.onTaskSuccess();
            } else {
                mListener.onTaskError(mEvlaTiaServerResponse.getErrorMessage(), 
                                      mEvlaTiaServerResponse.getErrorCode());
            }
        } else {
            // A non-null result is a failure to reach the server and is reported under the generic
            // SERVER_ERROR code.
            mListener.onTaskError(result, TaskListener.SERVER_ERROR);
        }
    }
}
