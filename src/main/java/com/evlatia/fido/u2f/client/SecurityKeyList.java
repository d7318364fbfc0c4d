/*
 * Holds the keys offered for signing, together with an error code and message, and passes them
 * through an Android Parcel. In JSON the list comes from the key "SignRequest" through
 * SerializedName, so the field name plays no part in parsing. The constructor reads list, code and
 * message in the order writeToParcel writes them.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class SecurityKeyList implements Parcelable
{
	@SerializedName("SignRequest")
	private List<SecurityKey> mSecurityKeyList = null;

	/**
	 * Stays 0 unless parsing or a parcel supplies another value.
	 */
	private int errorCode = 0;
	private String errorMessage = null;
	
	public SecurityKeyList()
	{
		
	}
	
	protected SecurityKeyList(Parcel in)
	{
		// Each entry is rebuilt with SecurityKey.CREATOR, the counterpart of writeTypedList. A
		// null list comes back as null.
		mSecurityKeyList = in.createTypedArrayList(SecurityKey.CREATOR);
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
		dest.writeTypedList(mSecurityKeyList);
		dest.writeInt(errorCode);
		dest.writeString(errorMessage);
	}
	
	public static final Parcelable.Creator<SecurityKeyList> CREATOR = new Parcelable.Creator<SecurityKeyList>()
	{
		public SecurityKeyList createFromParcel(Parcel in)
		{
			return new SecurityKeyList(in);
		}

		public SecurityKeyList[] newArray(int size)
		{
			return new SecurityKeyList[size];
		}
	};

	public List<SecurityKey> getSecurityKeyList()
	{
		return mSecurityKeyList;
	}
	
	public int getErrorCode()
	{
		return errorCode;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}
}
