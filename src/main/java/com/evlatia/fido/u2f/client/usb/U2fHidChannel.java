package com.evlatia.fido.u2f.client.usb;

import java.util.Arrays;

public class U2fHidChannel
{
	public static final byte CAPABILITY_WINK = 0x01;

	private byte nonce[];
	private byte cid[];

	private int protocolVersion;
	private int majorDeviceVersion;
	private int minorDeviceVersion;
	private int buildDeviceVersion;

	private byte capabilities;

	/**
	 * Parses an init response: 8-byte nonce, 4-byte channel id, then protocol, major, minor and
	 * build versions and capabilities, one byte each, 17 bytes in all.
	 */
	public U2fHidChannel(byte[] response, byte[] originalNonce)
	{
		int pos = 0;
		// A null or shorter response, or one to another nonce, leaves cid null and every other
		// field zero.
		if ((response != null) && (response.length >= 17))
		{
			nonce = Arrays.copyOfRange(response, pos, pos += 8);
			// An answer to another nonce is another client's: it gives this client no channel.
			if(!Arrays.equals(originalNonce, nonce))
				{ return; }
			cid = Arrays.copyOfRange(response, pos, pos += 4);
			protocolVersion = response[pos++];
			majorDeviceVersion = response[pos++];
			minorDeviceVersion = response[pos++];
			buildDeviceVersion = response[pos++];
			capabilities = response[pos++];
		}
	}

	public byte[] getCid()
	{
		return cid;
	}

	public int getProtocolVersion()
	{
		return protocolVersion;
	}

	public int getMajorDeviceVersion()
	{
		return majorDeviceVersion;
	}

	public int getMinorDeviceVersion()
	{
		return minorDeviceVersion;
	}

	public int getBuildDeviceVersion()
	{
		return buildDeviceVersion;
	}

	public byte getCapabilities()
	{
		return capabilities;
	}

	public boolean isWink()
	{
		return (capabilities & CAPABILITY_WINK) != 0;
	}
}
