package com.samsung.android.sdk.pass;

/**
 * Stand-in for the Samsung Pass state error; the client reads type 1 as too many failed attempts.
 */
public class SpassInvalidStateException extends IllegalStateException {

	private final int mType;

	public SpassInvalidStateException(String message, int type) {
		super(message);
		mType = type;
	}

	public int getType() {
		return mType;
	}
}
