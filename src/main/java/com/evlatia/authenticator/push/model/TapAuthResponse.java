package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import com.evlatia.authenticator.room.db.TokenDatabase;
import com.evlatia.lib.common.json.type.BinaryData;

import java.security.KeyStoreException;
import java.util.List;

import entity.TokenJoin;

import keystore.KeyStoreAccessException;
import keystore.KeyStoreHelper;

import q5.c_2;

import r5.b_2;

import request.ServerRequest;

import signing.CertificateWrapException;

/**
 * sign reads the current fields, so set every field first. A change made afterwards is not covered
 * by the signature.
 */
@Keep
public class TapAuthResponse extends ServerRequest {
    @b_2("type")          private final String type      = "tap_auth_response";
    @b_2("appReqId")      private String appReqId;
    @b_2("token")         private String token;
    @b_2("errorMessage")  private String errorMessage;
    @b_2("errorCode")     private int errorCode;
    @b_2("signature")     private final BinaryData signature = new BinaryData();
    @b_2("authnChoice")   private String authnChoice;

    /**
     * Uses the first alias, in list order, that both exists in the key store and has a TokenJoin
     * row. An empty list or no match throws.
     */
    public void sign(List<String> aliasList, BinaryData toBeSigned) throws CertificateWrapException {

        String alias = null;
        TokenJoin tokenJoin = null;

        for(String a: aliasList) {
            boolean containsAlias;
            try {
                containsAlias = KeyStoreHelper.keyStore.containsAlias(a);
            } catch (KeyStoreException e) {
                throw new KeyStoreAccessException(e);
            }
            if (!containsAlias)
                continue;

            tokenJoin = TokenDatabase.getTokenDao().getTokenJoin(a);

            if (tokenJoin != null) {
                alias = a;
                break;
            }
        }

        if(alias == null)
            throw new CertificateWrapException("Signing key not found.");

        // The order of these fields is part of the signed bytes, including alias appearing twice.
        // Reordering or dropping one gives a different signature.
        c_2 dataBuilder = new c_2(18);
        dataBuilder.c(alias);
        dataBuilder.c(getAppReqId());
        dataBuilder.c(getAuthnChoice());
        dataBuilder.c(getToken());
        dataBuilder.c(alias);
        dataBuilder.c("1");
        dataBuilder.d(toBeSigned.toJsonElement());
        // The code is signed as its decimal text, so 9999 becomes "9999".
        dataBuilder.c(getErrorCode()+"");
        dataBuilder.c(getErrorMessage());

        byte[] signature = KeyStoreHelper.sign(alias, dataBuilder);
        this.signature.setBytes(signature);
    }

    public TapAuthResponse() {
    }



    /**
     * None of the factories set authnChoice, so it stays null unless set before signing.
     */
    public static TapAuthResponse Accepted(String appReqId, String token)
    {
        TapAuthResponse response = new TapAuthResponse();
        response.appReqId = appReqId;
        response.token = token;
        response.errorMessage = "Accepted";
        response.errorCode = 0;
        return response;
    }

    /**
     * Rejected and TimedOut share code 9999 and differ only in errorMessage.
     */
    public static TapAuthResponse Rejected(String appReqId, String token)
    {
        TapAuthResponse response = new TapAuthResponse();
        response.appReqId = appReqId;
        response.token = token;
        response.errorMessage = "Rejected";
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
        return ServerRequest.fromJson(json, TapAuthResponse.class);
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
