/*
 * Signals APDU misuse by a reason code, as sendBytesLong does when a response grows past its
 * announced length.
 */
package com.evlatia.obfuscate.client.virtual;

/**
 * Runtime exception for a misuse of an APDU, as in javacard.
 */
public class APDUException extends CardRuntimeException {

	/**
	 * More outgoing bytes were sent than setOutgoingLength announced.
	 */
	public static final short BAD_LENGTH = 3;

	public APDUException(short reason) {
		super(reason);
	}
}
