/*
 * Gson request body that always carries the fixed type pre_provision_device, plus the device id
 * set in the constructor or through setDeviceId.
 */
package com.evlatia.authenticator.provision;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class PreProvisionDeviceRequest
{
	@SerializedName("type")
	private final String type = "pre_provision_device";
	
	public String getType()
	{
		return type;
	}

	@SerializedName("deviceId")
	private String deviceId;
	
	
	public String getDeviceId()
	{
		return deviceId;
	}
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	public PreProvisionDeviceRequest(String deviceId)
	{
		this.deviceId = deviceId;
	}
}
