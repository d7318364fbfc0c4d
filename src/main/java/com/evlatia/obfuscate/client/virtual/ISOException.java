/*
 * Carries a status word as its reason; throwIt always throws, so any statement after a call to it
 * is never reached.
 */
package com.evlatia.obfuscate.client.virtual;

/**
 * Runtime exception carrying an ISO 7816 status word (SW1SW2) as its reason, as in javacard.
 */
public class ISOException extends CardRuntimeException {

	public ISOException(short sw) {
		super(sw);
	}

	/**
	 * Throws an ISOException with the given status word.
	 */
	public static void throwIt(short sw) throws ISOException {
		throw new ISOException(sw);
	}
}
