package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import r5.b_2;

@Keep
public class ProvisionPush
{
    /**
     * This is final and has no setter, so every instance reports 1 whatever the device name or
     * token.
     */
    @b_2("pushType")      private final int pushType = 1;
    @b_2("deviceName")    private String deviceName;
    @b_2("pushToken")     private String pushToken;

    public int getPushType()                    { return pushType;   }
    public String getDeviceName()               { return deviceName; }
    public String getPushToken()                { return pushToken;  }

    public void setDeviceName(String deviceName)    { this.deviceName = deviceName; }
    public void setPushToken(String pushToken)      { this.pushToken = pushToken;   }
}
