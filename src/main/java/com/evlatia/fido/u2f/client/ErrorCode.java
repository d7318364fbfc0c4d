/*
 * Maps the numeric U2F error codes to enum constants and back.
 */
package com.evlatia.fido.u2f.client;

import android.support.annotation.Keep;

/**
 * Error codes of the FIDO U2F JavaScript API.
 */
@Keep
public enum ErrorCode
{
	OK(0),
	OTHER_ERROR(1),
	BAD_REQUEST(2),
	CONFIGURATION_UNSUPPORTED(3),
	DEVICE_INELIGIBLE(4),
	TIMEOUT(5);

	private final int code;

	ErrorCode(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public static ErrorCode getByCode(int code)
	{
		for (ErrorCode errorCode : values()) {
			if (errorCode.code == code)
				return errorCode;
		}
		// Any unlisted number, for example 7 or -1, falls back to OTHER_ERROR rather than null.
		return OTHER_ERROR;
	}
}
