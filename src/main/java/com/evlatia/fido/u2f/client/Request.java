/*
 * Models one register or sign request, both in the form Gson reads from the server and in the form
 * passed between app components as a Parcelable. The type string decides which list is meaningful:
 * isRegister and isAuthenticate compare it with the two constants, so a null or unknown type makes
 * both false. Lists start empty rather than null, and the numeric fields start at 0 or -1 until
 * set.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A U2F register or sign request as the relying party's server sends it (JSON), and as the
 * caller hands it to the FIDO client. The server's pre_sign reply names its sign list "SignRequest".
 */
@Keep
public class Request implements Parcelable
{
	public static final String TYPE_U2F_REGISTER_REQUEST = "u2f_register_request";
	public static final String TYPE_U2F_SIGN_REQUEST = "u2f_sign_request";

	private String type = null;
	/**
	 * Gson fills the list from either key name, so both the client form and the server's pre_sign
	 * form parse into the same field.
	 */
	@SerializedName(value = "signRequests", alternate = {"SignRequest"})
	private List<SignRequest> signRequestList = new ArrayList<>();
	@SerializedName(value = "registerRequests", alternate = {"RegisterRequest"})
	private List<RegisterRequest> registerRequestList = new ArrayList<>();
	/**
	 * These defaults remain when the JSON omits the fields, because Gson builds the object through
	 * the no-argument constructor, so the field initializers run.
	 */
	private int timeoutSeconds = 0;
	private long requestId = -1;
	private int errorCode = 0;
	private String errorMessage = null;

	public Request()
	{
	}

	protected Request(Parcel in)
	{
		type = in.readString();
		// createTypedArrayList restores each element through its CREATOR; the field order here
		// must stay the same as in writeToParcel, with requestId read as a long.
		signRequestList = in.createTypedArrayList(SignRequest.CREATOR);
		registerRequestList = in.createTypedArrayList(RegisterRequest.CREATOR);
		timeoutSeconds = in.readInt();
		requestId = in.readLong();
		errorCode = in.readInt();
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
		dest.writeString(type);
		// writeTypedList writes the count and then each element, so a list set to null through a
		// setter is written as null and read back as null rather than empty.
		dest.writeTypedList(signRequestList);
		dest.writeTypedList(registerRequestList);
		dest.writeInt(timeoutSeconds);
		dest.writeLong(requestId);
		dest.writeInt(errorCode);
		dest.writeString(errorMessage);
	}

	public static final Parcelable.Creator<Request> CREATOR = new Parcelable.Creator<Request>()
	{
		public Request createFromParcel(Parcel in)
		{
			return new Request(in);
		}

		public Request[] newArray(int size)
		{
			return new Request[size];
		}
	};

	public boolean isRegister()
	{
		return TYPE_U2F_REGISTER_REQUEST.equals(type);
	}

	public boolean isAuthenticate()
	{
		return TYPE_U2F_SIGN_REQUEST.equals(type);
	}

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public List<SignRequest> getSignRequestList()
	{
		return signRequestList;
	}

	public void setSignRequestList(List<SignRequest> signRequestList)
	{
		this.signRequestList = signRequestList;
	}

	public List<RegisterRequest> getRegisterRequestList()
	{
		return registerRequestList;
	}

	public void setRegisterRequestList(List<RegisterRequest> registerRequestList)
	{
		this.registerRequestList = registerRequestList;
	}

	public int getTimeoutSeconds()
	{
		return timeoutSeconds;
	}

	public void setTimeoutSeconds(int timeoutSeconds)
	{
		this.timeoutSeconds = timeoutSeconds;
	}

	public long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(long requestId)
	{
		this.requestId = requestId;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}
}
