/*
 * Forms the nested push section of the provisioning request: the caller supplies the device name
 * and push token, and the push type is always serialized as 1.
 */
package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ProvisionPush
{
    /**
     * Final and set inline, so it has no setter and every instance reports the same value.
     */
    @SerializedName("pushType")      private final int pushType = 1;
    @SerializedName("deviceName")    private String deviceName;
    @SerializedName("pushToken")     private String pushToken;

    public int getPushType()                    { return pushType;   }
    public String getDeviceName()               { return deviceName; }
    public String getPushToken()                { return pushToken;  }

    public void setDeviceName(String deviceName)    { this.deviceName = deviceName; }
    public void setPushToken(String pushToken)      { this.pushToken = pushToken;   }
}
