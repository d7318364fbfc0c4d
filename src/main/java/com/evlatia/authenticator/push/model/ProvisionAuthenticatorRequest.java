/*
 * Holds the JSON body for registering an authenticator. The caller sets the username, password and
 * device id. The message type and the nested push section are fixed when the object is built, so
 * Gson writes them without any setter call.
 */
package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ProvisionAuthenticatorRequest
{

    @SerializedName("type")      private final String type = "provision_authenticator_request";
    @SerializedName("username")  private String username;
    @SerializedName("pw")        private String password;
    @SerializedName("deviceId")  private String deviceId;
    /**
     * Created along with the object, so push is never null; callers fill in its fields through
     * getPush() rather than replacing it.
     */
    @SerializedName("push")      private final ProvisionPush push = new ProvisionPush();

    public String getDeviceId()             { return deviceId;   }
    public String getPassword()             { return password;   }
    public ProvisionPush getPush()          { return push;       }
    public String getType()                 { return type;       }
    public String getUsername()             { return username;   }

    public void setUsername(String username)    { this.username = username; }
    public void setPassword(String password)    { this.password = password; }
    public void setDeviceId(String deviceId)    { this.deviceId = deviceId; }
}
