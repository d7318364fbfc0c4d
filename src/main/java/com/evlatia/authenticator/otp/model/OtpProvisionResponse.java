/*
 * Read-only holder for the server's provisioning reply; with no setters, its fields are filled by
 * deserialization, and OtpProvisionTask reads them to choose success or error and to build an
 * otpauth URL.
 */
package com.evlatia.authenticator.otp.model;

public class OtpProvisionResponse {
	private String type;
	private String issuer;
	private String authServerURL;
	private String deviceExpiration;
	private int nextCounter;
	private long startingCounter;
	private int otpLength;
	private OtpType otpType;
	private long otpWindow;
	/**
	 * Hex text, which the task turns into bytes and then base32.
	 */
	private String secretKey;
	private String secretKeyChallengeClient;
	private String secretKeyChallengeServer;
	private String serialNumber;
	private String version;
	/**
	 * The task treats 0 as success; any other value sends errorMessage with this code to the
	 * listener.
	 */
	private int errorCode;
	private String errorMessage;
	
	public String getType() {
		return type;
	}
	public String getIssuer() {
		return issuer;
	}
	public String getAuthServerURL() {
		return authServerURL;
	}
	public String getDeviceExpiration() {
		return deviceExpiration;
	}
	public int getNextCounter() {
		return nextCounter;
	}
	public long getStartingCounter() {
		return startingCounter;
	}
	public int getOtpLength() {
		return otpLength;
	}
	public OtpType getOtpType() {
		return otpType;
	}
	public long getOtpWindow() {
		return otpWindow;
	}
	public String getSecretKey() {
		return secretKey;
	}
	public String getSecretKeyChallengeClient() {
		return secretKeyChallengeClient;
	}
	public String getSecretKeyChallengeServer() {
		return secretKeyChallengeServer;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getVersion() {
		return version;
	}
	public int getErrorCode() {
		return errorCode;
	}
	public String getErrorMessage() {
		return errorMessage;
	}	
}
