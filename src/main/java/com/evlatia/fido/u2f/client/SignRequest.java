/*
 * Holds one signing request: version, challenge, key handle, application id, session id, key name,
 * transports and public key. It has getters, setters and Parcel support. The Parcel constructor
 * reads the eight values in exactly the order writeToParcel writes them. The parcel carries no
 * names or tags, so reordering one write, or adding a field on only one side, misreads every later
 * value.
 */
package com.evlatia.fido.u2f.client;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;

import java.util.List;

@Keep
public class SignRequest implements Parcelable
{
	/**
	 * Any field may be null; readString and writeString carry null across a parcel unchanged.
	 */
	private String version;
	private String challenge;
	private String keyHandle;
	private String appId;
	private String sessionId;
	private String securityKeyName;
	private List<String> transports;
	private String publicKey;
	
	public SignRequest()
	{
		
	}
	
	protected SignRequest(Parcel in)
	{
		version = in.readString();
		challenge = in.readString();
		keyHandle = in.readString();
		appId = in.readString();
		sessionId = in.readString();
		securityKeyName = in.readString();
		// The list sits between two strings, so it must be read with the list reader matching
		// writeStringList to keep publicKey in place.
		transports = in.createStringArrayList();
		publicKey = in.readString();
	}

	@Override 
	public int describeContents() 
	{
		return 0; 
	} 
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(version);
		dest.writeString(challenge);
		dest.writeString(keyHandle);
		dest.writeString(appId);
		dest.writeString(sessionId);
		dest.writeString(securityKeyName);
		// Written seventh, matching the list read in the constructor. Moving it shifts publicKey.
		dest.writeStringList(transports);
		dest.writeString(publicKey);
	}
	
	public static final Parcelable.Creator<SignRequest> CREATOR = new Parcelable.Creator<SignRequest>()
	{
		public SignRequest createFromParcel(Parcel in)
		{
			return new SignRequest(in);
		}

		public SignRequest[] newArray(int size)
		{
			return new SignRequest[size];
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

	public String getKeyHandle()
	{
		return keyHandle;
	}

	public String getAppId()
	{
		return appId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public String getSecurityKeyName()
	{
		return securityKeyName;
	}

	public List<String> getTransports()
	{
		return transports;
	}
	
	/**
	 * Setters only assign; nothing here checks values or copies the transports list.
	 */
	public void setAppId(String appId)
	{
		this.appId = appId;
	}
	
	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setChallenge(String challenge)
	{
		this.challenge = challenge;
	}

	public void setKeyHandle(String keyHandle)
	{
		this.keyHandle = keyHandle;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public void setSecurityKeyName(String securityKeyName)
	{
		this.securityKeyName = securityKeyName;
	}
	
	public void setTransports(List<String> transports)
	{
		this.transports = transports;
	}

	public String getPublicKey()
	{
		return publicKey;
	}

	public void setPublicKey(String publicKey)
	{
		this.publicKey = publicKey;
	}
}
