/*
 * Holds a U2F error reply and moves it between components as a Parcelable. The error code travels
 * as its int value and is mapped back through ErrorCode.getByCode, so an unknown number comes back
 * as OTHER_ERROR.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.google.gson.annotations.JsonAdapter;

/**
 * U2F error response data: a FIDO error code (a number in JSON) and a message.
 */
@Keep
public class Error implements ResponseData, Parcelable
{
	@JsonAdapter(ErrorCodeDeserializer.class)
	private ErrorCode errorCode;
	private String errorMessage;

	public Error()
	{
	}

	protected Error(Parcel in)
	{
		errorCode = ErrorCode.getByCode(in.readInt());
		errorMessage = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// errorCode must be set before parceling, because getCode is called on it directly; the
		// read order in the Parcel constructor must match these two writes.
		dest.writeInt(errorCode.getCode());
		dest.writeString(errorMessage);
	}

	public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>()
	{
		public Error createFromParcel(Parcel in)
		{
			return new Error(in);
		}

		public Error[] newArray(int size)
		{
			return new Error[size];
		}
	};

	public ErrorCode getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
