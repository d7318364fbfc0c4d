/*
 * Extends the base request with six push strings (app name, account, reason, server, request id
 * and OTP) and makes the whole object Parcelable so it can be passed between Android components.
 * writeToParcel writes the parent's fields first and then these six strings in a fixed order. The
 * Parcel constructor reads them back in exactly that order, so any new field must go at the same
 * position in both. setRequest copies the base fields of an existing Request, which lets a
 * received request be wrapped with the push fields left at their defaults.
 */
package com.evlatia.authenticator.push.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.evlatia.fido.u2f.client.Request;

public class PushRequest extends Request implements Parcelable {
    private String appName = null;
    private String authnAccount = null;
    /**
     * Unlike the other push fields, this starts as an empty string rather than null. A null set
     * later still comes back from a parcel round-trip as null.
     */
    private String authnReason = "";
    private String authnServer;
    // If appReqId is absent, accept authnReqId instead.
    @SerializedName(value = "appReqId", alternate = { "authnReqId"})
    private String appReqId = null;
    private String otp;

    /**
     * Android uses this to rebuild a PushRequest from a Parcel and to allocate typed arrays during
     * unparceling.
     */
    public static final Creator<PushRequest> CREATOR = new Creator<PushRequest>() {
        @Override
        public PushRequest createFromParcel(Parcel in) {
            return new PushRequest(in);
        }

        @Override
        public PushRequest[] newArray(int size) {
            return new PushRequest[size];
        }
    };

    public PushRequest() {}

    protected PushRequest(Parcel in) {
        // The parent reads its own fields first, mirroring the super.writeToParcel call in
        // writeToParcel. Reading in any other order would shift every value that follows.
        super(in);
        appName = in.readString();
        authnAccount = in.readString();
        authnReason = in.readString();
        authnServer = in.readString();
        appReqId = in.readString();
        otp = in.readString();
    }

    /**
     * Only the base fields are taken from the given request. The push fields keep their
     * initializers: appName, authnAccount and appReqId stay null, and authnReason stays "". A null
     * request throws at the first getter call.
     */
    public PushRequest(Request request) {
        setRequest(request);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing order here must match the read order in the Parcel constructor exactly.
        super.writeToParcel(dest, flags);
        dest.writeString(appName);
        dest.writeString(authnAccount);
        dest.writeString(authnReason);
        dest.writeString(authnServer);
        dest.writeString(appReqId);
        dest.writeString(otp);
    }

    @Override
    public int describeContents() {
        // None of the parceled fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    /**
     * Copies seven base fields (type, both request lists, timeout, request id, error code and
     * error message) from the given request and leaves the push-specific fields untouched.
     */
    public void setRequest(Request request) {
        setType(request.getType());
        setSignRequestList(request.getSignRequestList());
        setRegisterRequestList(request.getRegisterRequestList());
        setTimeoutSeconds(request.getTimeoutSeconds());
        setRequestId(request.getRequestId());
        setErrorCode(request.getErrorCode());
        setErrorMessage(request.getErrorMessage());
    }

    public String getAppReqId() {
        return appReqId;
    }

    public void setAppReqId(String appReqId) {
        this.appReqId = appReqId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAuthnAccount() {
        return authnAccount;
    }

    public void setAuthnAccount(String authnAccount) {
        this.authnAccount = authnAccount;
    }

    public String getAuthnReason() {
        return authnReason;
    }

    public void setAuthnReason(String authnReason) {
        this.authnReason = authnReason;
    }

    public String getAuthnServer() {
        return authnServer;
    }

    public void setAuthnServer(String authnServer) {
        this.authnServer = authnServer;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }
}
