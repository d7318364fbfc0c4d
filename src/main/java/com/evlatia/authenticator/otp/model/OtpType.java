/*
 * Numeric OTP type codes, each with an int value and a Gson name of the same number. Only HOTP,
 * TOTP, DynamicCscHOTP and DynamicCscTOTP also carry the name that the provisioning task uses as
 * the otpauth type segment. Both lookups scan values() in order and return null when nothing
 * matches.
 */
package com.evlatia.authenticator.otp.model;

import com.google.gson.annotations.SerializedName;

public enum OtpType
{
	@SerializedName("0") HOTP("hotp", 0),
	@SerializedName("1") TOTP("totp", 1),
	@SerializedName("2") TOTP_AND_PPASSWORD(2),
	@SerializedName("3") OCRA(3),
	@SerializedName("4") OCRA_AND_PIN(4),
	@SerializedName("5") OCRA_HiSense(5),
	@SerializedName("6") OCRA_HiSense_And_PIN(6),
	@SerializedName("7") Matrix(7),
	@SerializedName("8") FIDO_U2F(8),
	@SerializedName("9") FIDO_UAF(9),
	@SerializedName("10") DynamicCscHOTP("cschotp", 10),
	@SerializedName("11") DynamicCscTOTP("csctotp", 11),
	@SerializedName("12") DynamicCscTOTPAndPassword(12),
	@SerializedName("13") FIDO_2(13);
	
    private final int mValue;
    private final String mName;
    
	private OtpType(int value) {
		mName = null;
		mValue = value;
	}
	
	private OtpType(String name, int value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}
	
	public int getValue() {
		return mValue;
	}
	
	public static OtpType getTypeForName(String name) {
		
		for (OtpType otpType : OtpType.values()) {
			String typeName = otpType.getName();
			// Case-insensitive; constants without a name are skipped, so they are never returned
			// here.
			if (typeName != null && typeName.equalsIgnoreCase(name))
				return otpType;
		}
		
		return null;
		
	}

    /**
     * OtpAccount.getOtpType relies on this lookup, so an unknown stored value yields a null type
     * there.
     */
    public static OtpType getTypeForValue(int value) {
		
		for (OtpType otpType : OtpType.values()) {
			if (otpType.getValue() == value)
				return otpType;
		}
		
		return null;
		
	}
}
