/*
 * Carries one register challenge, filled by Gson from the server JSON through the no-argument
 * constructor and passed between components as a Parcelable of three strings.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * One U2F register request: the server's challenge for the application (appId).
 */
@Keep
public class RegisterRequest implements Parcelable
{
	private String version;
	private String challenge;
	private String appId;

	public RegisterRequest()
	{
	}

	protected RegisterRequest(Parcel in)
	{
		// Reads must follow the order of writeToParcel, version then challenge then appId;
		// swapping one side silently exchanges the values.
		version = in.readString();
		challenge = in.readString();
		appId = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Null strings are written and read back as null by Parcel, so unset fields survive the
		// round trip.
		dest.writeString(version);
		dest.writeString(challenge);
		dest.writeString(appId);
	}

	public static final Parcelable.Creator<RegisterRequest> CREATOR = new Parcelable.Creator<RegisterRequest>()
	{
		public RegisterRequest createFromParcel(Parcel in)
		{
			return new RegisterRequest(in);
		}

		public RegisterRequest[] newArray(int size)
		{
			return new RegisterRequest[size];
		}
	};

	public String getVersion()
	{
		return version;
	}

	public String getChallenge()
	{
		return challenge;
	}

	public String getAppId()
	{
		return appId;
	}
}
