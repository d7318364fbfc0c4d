/*
 * Stand-in for Google Play services FIDO's SignRequestParams (play-services-fido, not served
 * here): a U2F sign request for one app id and challenge over the keys registered to a user.
 */
package com.google.android.gms.fido.u2f.api.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Play services builds this with SignRequestParams.Builder from RegisteredKey objects, a byte[]
 * challenge and a Double timeout. This stub takes strings and an int through a public constructor
 * and adds toClientRequestJson, which the real class lacks.
 */
public class SignRequestParams implements Parcelable {

    private final int requestId;
    private final int timeoutSeconds;
    private final String appId;
    private final String challenge;
    private final List<String> keyHandles;

    /**
     * challenge and keyHandles in web-safe base64, as U2F carries them.
     */
    public SignRequestParams(int requestId, int timeoutSeconds, String appId, String challenge, List<String> keyHandles) {
        this.requestId = requestId;
        this.timeoutSeconds = timeoutSeconds;
        this.appId = appId;
        this.challenge = challenge;
        this.keyHandles = new ArrayList<>(keyHandles);
    }

    protected SignRequestParams(Parcel in) {
        requestId = in.readInt();
        timeoutSeconds = in.readInt();
        appId = in.readString();
        challenge = in.readString();
        keyHandles = in.createStringArrayList();
    }

    public int getRequestId() {
        return requestId;
    }

    /** The request as the FIDO U2F client reads it: one U2F_V2 sign request per key handle. */
    public String toClientRequestJson() {
        JsonArray signRequests = new JsonArray();
        for (String keyHandle : keyHandles) {
            JsonObject signRequest = new JsonObject();
            signRequest.addProperty("version", "U2F_V2");
            signRequest.addProperty("challenge", challenge);
            signRequest.addProperty("keyHandle", keyHandle);
            signRequest.addProperty("appId", appId);
            signRequests.add(signRequest);
        }
        JsonObject request = new JsonObject();
        request.addProperty("type", "u2f_sign_request");
        request.add("signRequests", signRequests);
        request.addProperty("timeoutSeconds", timeoutSeconds);
        request.addProperty("requestId", requestId);
        return request.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(requestId);
        dest.writeInt(timeoutSeconds);
        dest.writeString(appId);
        dest.writeString(challenge);
        dest.writeStringList(keyHandles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SignRequestParams> CREATOR = new Creator<SignRequestParams>() {
        @Override
        public SignRequestParams createFromParcel(Parcel in) {
            return new SignRequestParams(in);
        }

        @Override
        public SignRequestParams[] newArray(int size) {
            return new SignRequestParams[size];
        }
    };
}
