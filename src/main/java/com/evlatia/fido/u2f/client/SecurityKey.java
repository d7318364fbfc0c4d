/*
 * Describes one registered key: its handle, display name and list of transports. It can be copied
 * through an Android Parcel. The Parcel constructor reads the three values in exactly the order
 * writeToParcel writes them, so adding a field means changing both methods. There are no setters,
 * so the fields are set only by the Parcel constructor or by reflection.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SecurityKey implements Parcelable
{
	private String keyHandle;
	private String securityKeyName;
	private List<String> transports;
	
	public SecurityKey()
	{
		
	}
	
	protected SecurityKey(Parcel in)
	{
		keyHandle = in.readString();
		securityKeyName = in.readString();
		// createStringArrayList is the reading counterpart of writeStringList. A null list written
		// is read back as null.
		transports = in.createStringArrayList();
	}

	@Override 
	public int describeContents() 
	{
		return 0; 
	} 
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(keyHandle);
		dest.writeString(securityKeyName);
		dest.writeStringList(transports);
	}
	
	public static final Parcelable.Creator<SecurityKey> CREATOR = new Parcelable.Creator<SecurityKey>()
	{
		public SecurityKey createFromParcel(Parcel in)
		{
			return new SecurityKey(in);
		}

		public SecurityKey[] newArray(int size)
		{
			return new SecurityKey[size];
		}
	};

	public String getKeyHandle()
	{
		return keyHandle;
	}

	public String getSecurityKeyName()
	{
		return securityKeyName;
	}

	public List<String> getTransports()
	{
		return transports;
	}
}
