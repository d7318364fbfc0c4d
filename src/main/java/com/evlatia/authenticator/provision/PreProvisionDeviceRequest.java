package com.evlatia.authenticator.provision;

import androidx.annotation.Keep;

import r5.b_2;

import server.ServerRequest;

@Keep
public class PreProvisionDeviceRequest extends ServerRequest
{
	/**
	 * Fixed per request class; getType returns this constant.
	 */
	@b_2("type")
	private final String type = "pre_provision_device";
	
	@Override
	public String getType()
	{
		return type;
	}

	@b_2("deviceId")
	private String deviceId;
	
	
	public String getDeviceId()
	{
		return deviceId;
	}
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	/**
	 * The deviceId is also required by the parent's contract.
	 */
	public PreProvisionDeviceRequest(String deviceId)
	{
		this.deviceId = deviceId;
	}
}
