/*
 * Carries a register result from the key as two strings, set after construction through the
 * setters and passed between components as a Parcelable.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * U2F register response data: the client data (base64url JSON) and the key's registration message.
 */
@Keep
public class RegisterResponse implements ResponseData, Parcelable
{
	private String clientData;
	private String registrationData;

	public RegisterResponse()
	{
	}

	protected RegisterResponse(Parcel in)
	{
		// The order must mirror writeToParcel, with clientData first; both fields are plain
		// strings, so a mismatch exchanges them without any error.
		clientData = in.readString();
		registrationData = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Null fields survive the round trip, since Parcel writes and reads null strings as null.
		dest.writeString(clientData);
		dest.writeString(registrationData);
	}

	public static final Parcelable.Creator<RegisterResponse> CREATOR = new Parcelable.Creator<RegisterResponse>()
	{
		public RegisterResponse createFromParcel(Parcel in)
		{
			return new RegisterResponse(in);
		}

		public RegisterResponse[] newArray(int size)
		{
			return new RegisterResponse[size];
		}
	};

	public String getClientData()
	{
		return clientData;
	}

	public void setClientData(String clientData)
	{
		this.clientData = clientData;
	}

	public String getRegistrationData()
	{
		return registrationData;
	}

	public void setRegistrationData(String registrationData)
	{
		this.registrationData = registrationData;
	}
}
