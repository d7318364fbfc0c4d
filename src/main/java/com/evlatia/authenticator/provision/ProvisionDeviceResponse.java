/*
 * Gson-mapped provisioning result holding OTP parameters, account details and server addresses.
 * Several keys accept alternate spellings on input but are written back under their main name. The
 * label and psn values come back URL-decoded through their getters. The fields deviceTypeFlags,
 * server and requireAuthentication are transient, so they are never read from JSON and must be set
 * by the caller.
 */
package com.evlatia.authenticator.provision;

import androidx.annotation.Keep;

import com.evlatia.authenticator.otp.model.OtpAlgorithm;
import com.evlatia.authenticator.otp.model.OtpType;
import com.evlatia.lib.common.server.EvlaTiaServerResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import com.google.gson.annotations.SerializedName;

@Keep
public class ProvisionDeviceResponse extends EvlaTiaServerResponse
{
	@SerializedName("username")
	private String username;
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	/**
	 * Read from otpWindow, period or timeStep; written back as otpWindow.
	 */
	@SerializedName(alternate = {"period", "timeStep"}, value = "otpWindow")
	private long timeStep;
	public long getTimeStep()
	{
		return timeStep;
	}
	public void setTimeStep(long timeStep)
	{
		this.timeStep = timeStep;
	}
	
	@SerializedName("secretKey")
	private String secretKey;
	public String getSecretKey()
	{
		return secretKey;
	}
	public void setSecretKey(String secretKey)
	{
		this.secretKey = secretKey;
	}
	
	/**
	 * Read from startingCounter, t0 or startTime; written back as startingCounter.
	 */
	@SerializedName(alternate = {"t0", "startTime"}, value = "startingCounter")
	private long startingCounter;
	public long getStartingCounter()
	{
		return startingCounter;
	}
	public void setStartingCounter(long startingCounter)
	{
		this.startingCounter = startingCounter;
	}

	/**
	 * Stays 6 when the JSON has neither otpLength nor digits.
	 */
	@SerializedName(alternate = "digits", value = "otpLength")
	private int digits = 6;
	public int getDigits()
	{
		return digits;
	}
	public void setDigits(int digits)
	{
		this.digits = digits;
	}
	
	/**
	 * Read from nextCounter or counter.
	 */
	@SerializedName(alternate = "counter", value = "nextCounter")
	private int nextCounter;
	public int getNextCounter()
	{
		return nextCounter;
	}
	public void setNextCounter(int nextCounter)
	{
		this.nextCounter = nextCounter;
	}
	
	@SerializedName("otpType")
	private OtpType otpType;
	public OtpType getOtpType()
	{
		return otpType;
	}
	public void setOtpType(OtpType otpType)
	{
		this.otpType = otpType;
	}
	
	/**
	 * Has no SerializedName, so Gson uses the key algorithm. The strings SHA1, SHA256 and SHA512
	 * map to the constants, and any other string leaves the field null.
	 */
	private OtpAlgorithm algorithm;
	public OtpAlgorithm getAlgorithm()
	{
		return algorithm;
	}
	public void setAlgorithm(OtpAlgorithm algorithm)
	{
		this.algorithm = algorithm;
	}
	
	@SerializedName("label")
	private String label;
	/**
	 * Decodes on every call, turning escapes and plus signs into characters, so My%20Key+1 gives
	 * My Key 1. UTF-8 is a standard charset, so the catch is only a fallback that returns the raw
	 * value.
	 */
	public String getLabel()
	{
		try
		{
			return label == null ? null : URLDecoder.decode(label, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return label;
		}
	}
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	@SerializedName("account")
	private String account;
	public String getAccount()
	{
		return account;
	}
	public void setAccount(String account)
	{
		this.account = account;
	}
	
	@SerializedName("issuer")
	private String issuer;
	public String getIssuer()
	{
		return issuer;
	}
	public void setIssuer(String issuer)
	{
		this.issuer = issuer;
	}
	
	@SerializedName("psn")
	private String printedSerialNumber;
	/**
	 * Decoded the same way as getLabel, and null stays null.
	 */
	public String getPrintedSerialNumber()
	{
		try
		{
			return printedSerialNumber == null ? null : URLDecoder.decode(printedSerialNumber, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return printedSerialNumber;
		}
	}
	public void setPrintedSerialNumber(String printedSerialNumber)
	{
		this.printedSerialNumber = printedSerialNumber;
	}
	
	/**
	 * True unless the JSON sets exportable explicitly.
	 */
	@SerializedName("exportable")
	private boolean exportable = true;
	public boolean isExportable()
	{
		return exportable;
	}
	public void setExportable(boolean exportable)
	{
		this.exportable = exportable;
	}
	
	/**
	 * Kept as the raw string; nothing here parses it as a date.
	 */
	@SerializedName("deviceExpiration")
	private String deviceExpiration;
	public String getDeviceExpiration()
	{
		return deviceExpiration;
	}
	public void setDeviceExpiration(String deviceExpiration)
	{
		this.deviceExpiration = deviceExpiration;
	}
	
	/**
	 * The bits of the other version's ProvisionDeviceRequest: 0x1 OTP, 0x2 push. There is no
	 * passwordless check on this class.
	 */
	private transient int deviceTypeFlags;
	public int getDeviceTypeFlags()
	{
		return deviceTypeFlags;
	}
	public void setDeviceTypeFlags(int deviceTypeFlags)
	{
		this.deviceTypeFlags = deviceTypeFlags;
	}
	/**
	 * Each check tests one bit of the transient flags; with flags 3, both isOtp and isPush are
	 * true.
	 */
	public boolean isOtp()
	{
		return (deviceTypeFlags & 0x1) > 0;
	}
	public boolean isPush()
	{
		return (deviceTypeFlags & 0x2) > 0;
	}
	
	/**
	 * Transient, so the caller sets it rather than the JSON.
	 */
	private transient String server;
	public String getServer()
	{
		return server;
	}
	public void setServer(String server)
	{
		this.server = server;
	}
	
	@SerializedName("provisionToken")
	private String provisionToken;
	public String getProvisionToken()
	{
		return provisionToken;
	}
	public void setProvisionToken(String provisionToken)
	{
		this.provisionToken = provisionToken;
	}
	
	/**
	 * The JSON key is authServerURL with a capital URL, which this field holds as authServerUrl.
	 */
	@SerializedName("authServerURL")
	private String authServerUrl;
	public String getAuthServerUrl()
	{
		return authServerUrl;
	}
	public void setAuthServerUrl(String authServerUrl)
	{
		this.authServerUrl = authServerUrl;
	}
	
	/**
	 * Transient as well, so it stays false after parsing until the caller sets it.
	 */
	private transient boolean requireAuthentication;
	public boolean isRequireAuthentication()
	{
		return requireAuthentication;
	}
	public void setRequireAuthentication(boolean requireAuthentication)
	{
		this.requireAuthentication = requireAuthentication;
	}
	
	@SerializedName("secretKeyChallengeServer")
	private String secretKeyChallengeServer;
	public String getSecretKeyChallengeServer()
	{
		return secretKeyChallengeServer;
	}
	public void setSecretKeyChallengeServer(String secretKeyChallengeServer)
	{
		this.secretKeyChallengeServer = secretKeyChallengeServer;
	}
	
	@SerializedName("secretKeyChallengeClient")
	private String secretKeyChallengeClient;
	public String getSecretKeyChallengeClient()
	{
		return secretKeyChallengeClient;
	}
	public void setSecretKeyChallengeClient(String secretKeyChallengeClient)
	{
		this.secretKeyChallengeClient = secretKeyChallengeClient;
	}
}
