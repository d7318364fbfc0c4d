/*
 * Posts a JSON body to a URL and, on status 200, maps the response into an instance of the given
 * class with Gson. The object overload serializes its argument with pretty printing and hands the
 * text to the string overload. The string overload encodes the text as UTF-8, logs a copy with any
 * password value masked, opens the connection, writes the body and parses the reply. Any other
 * status is logged and yields null, I/O errors propagate as IOException, and an opened connection
 * is disconnected in the finally block.
 */
package com.evlatia.lib.common.server;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import javax.net.ssl.HttpsURLConnection;

public class JsonHttpPost {

    private static final String TAG = "JsonHttpPost";

    public static <T> T postJson(String serverUrl, Object postObject,
                                 Class<T> responseClass) throws IOException {
        Log.v(TAG,"postJson(Object): START");

        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        String jsonString = gson.toJson(postObject);
        return postJson(serverUrl, jsonString, responseClass);

    }

    public static <T> T postJson(String serverUrl, String jsonString, Class<T> returnClass)
    throws IOException {
        T dataStruc = null;
        Log.v(TAG,"postJson(String): START");

        // The bytes are taken before masking, so the sent body keeps the real value and only the
        // logged text is changed.
        byte[] jsonData = jsonString.getBytes(Charset.forName("UTF-8"));

        HttpURLConnection urlConnection = null;
        Log.d(TAG,"postJson(String): serverUrl: " + serverUrl);
        // Mask the password before logging the request
        if (jsonString.contains("pw")) {

            // Masks the first quoted value after the first "pw" anywhere in the text, up to its
            // closing quote, past escaped ones. For example, {"pw":"a\"bc"} is logged as
            // {"pw":"SECRET"}.
            int idxKey = jsonString.indexOf("pw");
            idxKey = jsonString.indexOf(":",idxKey);
            int idxBegin = jsonString.indexOf("\"",idxKey)+1;
            int idxEnd = idxBegin;
            while (jsonString.charAt(idxEnd) != '"') {
                idxEnd += jsonString.charAt(idxEnd) == '\\' ? 2 : 1;
            }
            String before = jsonString.substring(0,idxBegin);
            // Starts at the closing quote so that quote and the rest of the text are kept.
            String after = jsonString.substring(idxEnd);
            jsonString = before + "SECRET" + after;
        }
        Log.v(TAG,"postJson(String): jsonString: " + jsonString);
        try {
            URL url = new URL(serverUrl);
            if (serverUrl.startsWith("http://")) {
                urlConnection = (HttpURLConnection) url.openConnection();
            }
            else {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }
            urlConnection.setDoOutput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            // This is the UTF-8 byte count, not the character count. For example, {"a":"é"} is 9
            // characters but 10 bytes.
            urlConnection.setRequestProperty("Content-Length",
                    Integer.toString( jsonData.length ));

            urlConnection.setUseCaches(false);
            // A 10-second limit applies to connecting and to each read. Expiry surfaces as
            // SocketTimeoutException, which is an IOException.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            DataOutputStream wr = new DataOutputStream (urlConnection.getOutputStream());
            wr.write(jsonData );

            // Reading the status completes the request and waits for the reply.
            int httpStatus = urlConnection.getResponseCode();
            // Only exactly 200 is parsed. A 201 or 204 falls into the else branch and yields null.
            if( httpStatus == 200 ) {
                Log.v(TAG,"postJson: END: json response");

               Gson gson = new Gson();
                dataStruc = gson.fromJson(new InputStreamReader ( urlConnection.getInputStream()), returnClass);
            } else {
                Log.d(TAG,"postJson: " + urlConnection.getResponseCode() + " - " + serverUrl + " " + urlConnection.getResponseMessage());
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // Null unless the status was 200.
        return dataStruc;
    }

}
