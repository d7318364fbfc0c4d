package com.samsung.android.sdk;

/**
 * Stand-in for the Samsung Pass SDK (a vendor jar no registry serves): thrown when the device has
 * no Samsung Pass support, which is what this host answers.
 */
public class SsdkUnsupportedException extends Exception {

	public SsdkUnsupportedException(String message) {
		super(message);
	}
}
