package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import r5.b_2;

@Keep
public class VirtualU2fRegister {
    /**
     * With no accessors, only reflection can read or set these fields.
     */
    @b_2("type")      private String type;
    @b_2("deviceId")  private String deviceId;
}
