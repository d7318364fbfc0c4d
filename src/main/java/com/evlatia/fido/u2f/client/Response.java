/*
 * Carries one U2F reply: its type string, the id of the request it answers, and a register, sign
 * or error payload. The reply can be flattened into an Android Parcel. writeToParcel writes the
 * type, the request id, then an int tag chosen from the payload's runtime class, then the
 * payload's own fields. The Parcel constructor reads them back in that same order and picks the
 * matching CREATOR by tag, so the two methods must always change together.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

@Keep
public class Response implements Parcelable
{
	/**
	 * Tags written ahead of the payload; writer and reader must agree on these values.
	 */
	public static final int PARCEL_REGISTER_RESPONSE = 0;
	public static final int PARCEL_SIGN_RESPONSE = 1;
	public static final int PARCEL_ERROR = 2;
	/**
	 * Values meant for the type field, naming a register or a sign reply.
	 */
	public static final String TYPE_U2F_REGISTER_RESPONSE = "u2f_register_response";
	public static final String TYPE_U2F_SIGN_RESPONSE = "u2f_sign_response";
	
	private String type = null;
	private ResponseData responseData = null;
	/**
	 * Stays -1 until setRequestId is called or a parcel supplies a value.
	 */
	private long requestId = -1;
	
	public Response()
	{
		
	}
	
	protected Response(Parcel in)
	{
		type = in.readString();
		requestId = in.readLong();
	    // An unknown tag matches no case and leaves responseData null, with nothing further read.
	    // This covers the -1 written when there is no payload.
	    switch(in.readInt()) {
	    	case PARCEL_REGISTER_RESPONSE: 
				responseData = RegisterResponse.CREATOR.createFromParcel(in);
				break;
	    	case PARCEL_SIGN_RESPONSE: 
				responseData = SignResponse.CREATOR.createFromParcel(in);
				break;
	    	case PARCEL_ERROR: 
				responseData = Error.CREATOR.createFromParcel(in);
				break;
	    }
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
		dest.writeLong(requestId);

		// The payload's own writeToParcel runs right after its tag, so the reader can hand the
		// rest of the parcel to that type's CREATOR.
		if (responseData instanceof RegisterResponse) {
			dest.writeInt(PARCEL_REGISTER_RESPONSE);
			((RegisterResponse)responseData).writeToParcel(dest, flags);
		}
		else if (responseData instanceof SignResponse) {
			dest.writeInt(PARCEL_SIGN_RESPONSE);
			((SignResponse)responseData).writeToParcel(dest, flags);
		}
		else if (responseData instanceof Error) {
			dest.writeInt(PARCEL_ERROR);
			((Error)responseData).writeToParcel(dest, flags);
		}
		else {
			// No response data: a marker that no case of the reader takes.
			dest.writeInt(-1);
		}
	}
	
	public static final Parcelable.Creator<Response> CREATOR = new Parcelable.Creator<Response>()
	{
		public Response createFromParcel(Parcel in)
		{
			return new Response(in);
		}

		public Response[] newArray(int size)
		{
			return new Response[size];
		}
	};

	public String getType()
	{
		return type;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	public ResponseData getResponseData()
	{
		return responseData;
	}

	public void setResponseData(ResponseData responseData)
	{
		this.responseData = responseData;
	}

	public long getRequestId()
	{
		return requestId;
	}

	public void setRequestId(long requestId)
	{
		this.requestId = requestId;
	}
}
