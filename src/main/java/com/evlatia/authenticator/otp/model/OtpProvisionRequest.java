/*
 * Carries a fixed request type and the device id posted for provisioning.
 */
package com.evlatia.authenticator.otp.model;

public class OtpProvisionRequest {
	private final String type = "provision_oath_device";
	private final String deviceId;
	
	public OtpProvisionRequest (String deviceId) {
		this.deviceId = deviceId;
	}
}
