package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * Stand-in for the Samsung Pass fingerprint sensor: this host has none, so no finger is
 * registered and identification cannot start. The status codes are the values the client's
 * listener switches on.
 */
public class SpassFingerprint {

	public static final int STATUS_AUTHENTIFICATION_SUCCESS = 0;
	public static final int STATUS_TIMEOUT_FAILED = 4;
	public static final int STATUS_SENSOR_FAILED = 7;
	public static final int STATUS_USER_CANCELLED = 8;
	public static final int STATUS_QUALITY_FAILED = 12;
	public static final int STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE = 13;
	public static final int STATUS_AUTHENTIFICATION_FAILED = 16;

	public interface IdentifyListener {
		void onFinished(int eventStatus);

		void onReady();

		void onStarted();

		void onCompleted();
	}

	public SpassFingerprint(Context context) {
	}

	public boolean hasRegisteredFinger() {
		return false;
	}

	public void startIdentify(IdentifyListener listener) {
		// Always throws, with type 0, where the SDK would start identifying on a device that has a
		// sensor.
		throw new SpassInvalidStateException("No fingerprint sensor.", 0);
	}

	public void cancelIdentify() {
		throw new SpassInvalidStateException("No fingerprint sensor.", 0);
	}
}
