/*
 * Maps a type and a deviceId to JSON keys; since it has no accessors, only reflection-based
 * serialization reads or fills them.
 */
package com.evlatia.authenticator.push.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class VirtualU2fRegister {
    @SerializedName("type")      private String type;
    @SerializedName("deviceId")  private String deviceId;
}
