package com.evlatia.obfuscate.client.virtual;

/**
 * Constant variables used in javacard applets
 */
public interface Constants {
	/**
	 * Variable with a value of 256, for the APDU buffer length.
	 */
	public final static int APDU_BUFFER_LENGTH = 256;
}
