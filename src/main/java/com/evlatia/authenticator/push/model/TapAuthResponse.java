/*
 * Models the reply to a tap-authentication push. It is built either by one of three factories that
 * stamp a fixed outcome message and code, or by parsing JSON with fromJson. The getters and
 * setters then let callers read or adjust any field before the reply is sent or after it arrives.
 */
package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * The reply to a tap-authentication push: the user's choice for one appReqId.
 */
@Keep
public class TapAuthResponse {
    @SerializedName("type")          private final String type      = "tap_auth_response";
    @SerializedName("appReqId")      private String appReqId;
    @SerializedName("token")         private String token;
    @SerializedName("errorMessage")  private String errorMessage;
    @SerializedName("errorCode")     private int errorCode;
    @SerializedName("authnChoice")   private String authnChoice;

    /**
     * Gson and the factories both rely on this no-argument constructor; it leaves errorCode at 0
     * and every String field except type null.
     */
    public TapAuthResponse() {
    }



    /**
     * None of the factories set authnChoice, so it stays null unless set.
     */
    public static TapAuthResponse Accepted(String appReqId, String token)
    {
        TapAuthResponse response = new TapAuthResponse();
        response.appReqId = appReqId;
        response.token = token;
        // Accepted is the only factory that yields errorCode 0.
        response.errorMessage = "Accepted";
        response.errorCode = 0;
        return response;
    }

    public static TapAuthResponse Rejected(String appReqId, String token)
    {
        TapAuthResponse response = new TapAuthResponse();
        response.appReqId = appReqId;
        response.token = token;
        response.errorMessage = "Rejected";
        // Rejected and TimedOut share code 9999, so only errorMessage tells those two outcomes
        // apart.
        response.errorCode = 9999;
        return response;
    }

    public static TapAuthResponse TimedOut(String appReqId, String token)
    {
        TapAuthResponse response = new TapAuthResponse();
        response.appReqId = appReqId;
        response.token = token;
        response.errorMessage = "Timed Out";
        response.errorCode = 9999;
        return response;
    }

    public static TapAuthResponse fromJson(String json)
    {
        // A new Gson is created on each call; a null input returns null, and malformed JSON throws
        // instead of returning a partial object.
        return new Gson().fromJson(json, TapAuthResponse.class);
    }

    public String getAppReqId()             { return appReqId;       }
    public String getAuthnChoice()          { return authnChoice;    }
    public int getErrorCode()               { return errorCode;      }
    public String getErrorMessage()         { return errorMessage;   }
    public String getToken()                { return token;          }

    public void setAppReqId(String appReqId)                { this.appReqId = appReqId;         }
    public void setAuthnChoice(String authnChoice)          { this.authnChoice = authnChoice;   }
    public void setErrorCode(int errorCode)                 { this.errorCode = errorCode;       }
    public void setErrorMessage(String errorMessage)        { this.errorMessage = errorMessage; }
    public void setToken(String token)                      { this.token = token;               }
}
