/*
 * Carries a sign result as three strings, filled through the setters and passed between components
 * as a Parcelable whose read order mirrors its write order.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

/**
 * U2F sign response data: the key handle used, the client data (base64url JSON) and the key's
 * signature message.
 */
@Keep
public class SignResponse implements ResponseData, Parcelable
{
	private String keyHandle;
	private String clientData;
	private String signatureData;

	public SignResponse()
	{
	}

	protected SignResponse(Parcel in)
	{
		// The order is keyHandle, clientData, signatureData, matching writeToParcel; all three are
		// strings, so a reordered read swaps values with no error.
		keyHandle = in.readString();
		clientData = in.readString();
		signatureData = in.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// A null field is written and read back as null, so a response left partly unset still
		// round-trips.
		dest.writeString(keyHandle);
		dest.writeString(clientData);
		dest.writeString(signatureData);
	}

	public static final Parcelable.Creator<SignResponse> CREATOR = new Parcelable.Creator<SignResponse>()
	{
		public SignResponse createFromParcel(Parcel in)
		{
			return new SignResponse(in);
		}

		public SignResponse[] newArray(int size)
		{
			return new SignResponse[size];
		}
	};

	public String getKeyHandle()
	{
		return keyHandle;
	}

	public void setKeyHandle(String keyHandle)
	{
		this.keyHandle = keyHandle;
	}

	public String getClientData()
	{
		return clientData;
	}

	public void setClientData(String clientData)
	{
		this.clientData = clientData;
	}

	public String getSignatureData()
	{
		return signatureData;
	}

	public void setSignatureData(String signatureData)
	{
		this.signatureData = signatureData;
	}
}
