/*
 * Gson-mapped server response that adds a binary challenge and a message string to the fields of
 * EvlaTiaServerResponse. The message is read from the pcodeMessage key.
 */
package com.evlatia.authenticator.provision;

import androidx.annotation.Keep;

import com.evlatia.lib.common.json.type.BinaryData;
import com.evlatia.lib.common.server.EvlaTiaServerResponse;

import com.google.gson.annotations.SerializedName;

@Keep
public class PreProvisionDeviceResponse extends EvlaTiaServerResponse
{
	/**
	 * Starts as an empty BinaryData, so getChallenge returns an object even when the response has
	 * no challenge key.
	 */
	@SerializedName("challenge")
	private final BinaryData challenge = new BinaryData();
	public BinaryData getChallenge()
	{
		return challenge;
	}
	
	@SerializedName("pcodeMessage")
	private String provisionCodeMessage;
	public String getProvisionCodeMessage()
	{
		return provisionCodeMessage;
	}
	public void setProvisionCodeMessage(String provisionCodeMessage)
	{
		this.provisionCodeMessage = provisionCodeMessage;
	}
}
