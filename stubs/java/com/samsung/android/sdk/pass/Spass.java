package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung Pass SDK entry point. No Samsung fingerprint service exists on this
 * host, so initialize() reports the device as unsupported and the client uses the virtual key
 * button instead.
 */
public class Spass {

	public static final int DEVICE_FINGERPRINT = 0;

	public void initialize(Context context) throws SsdkUnsupportedException {
		// Throws on every device, unlike the SDK, which initializes where Samsung Pass exists.
		throw new SsdkUnsupportedException("Samsung Pass is not supported on this device.");
	}

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
