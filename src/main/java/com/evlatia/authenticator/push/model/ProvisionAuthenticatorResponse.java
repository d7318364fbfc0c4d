/*
 * Carries the server's reply to authenticator provisioning by adding optional push and otp
 * sections to the shared server response fields; a section stays null when the JSON lacks its key.
 */
package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import com.evlatia.authenticator.otp.model.OtpProvisionResponse;
import com.evlatia.lib.common.server.EvlaTiaServerResponse;

import com.google.gson.annotations.SerializedName;

@Keep
public class ProvisionAuthenticatorResponse extends EvlaTiaServerResponse
{

    @SerializedName("push")          private PushProvisionResponse push;
    @SerializedName("otp")           private OtpProvisionResponse otp;

    public ProvisionAuthenticatorResponse()
    {
        // Sets the type through the base class, so a newly built response already carries it
        // before any other field is filled.
        setType("provision_authenticator_response");
    }

    public OtpProvisionResponse getOtp()                { return otp;    }
    public PushProvisionResponse getPush()              { return push;   }

    public void setOtp(OtpProvisionResponse otp)        { this.otp = otp;   }
    public void setPush(PushProvisionResponse push)     { this.push = push; }
}
