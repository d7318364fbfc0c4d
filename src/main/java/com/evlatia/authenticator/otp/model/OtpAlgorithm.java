/*
 * Maps each supported OTP hash to its JCA HMAC algorithm name. Gson reads the constants by their
 * exact names, while getTypeForName matches case-insensitively and returns null when nothing
 * matches, so "sha256" gives SHA256.
 */
package com.evlatia.authenticator.otp.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public enum OtpAlgorithm
{
	@SerializedName("SHA1") SHA1("HmacSHA1"),
	@SerializedName("SHA256") SHA256("HmacSHA256"),
	@SerializedName("SHA512") SHA512("HmacSHA512");
	
	private final String hmacName;
	private OtpAlgorithm(String hmacName)
	{
		this.hmacName = hmacName;
	}
	
	public String getHmacName()
	{
		return hmacName;
	}
	
	public static OtpAlgorithm getTypeForName(String name)
	{
		for (OtpAlgorithm t : OtpAlgorithm.values())
			if (t.name().equalsIgnoreCase(name))
				return t;
		return null;
	}
}
