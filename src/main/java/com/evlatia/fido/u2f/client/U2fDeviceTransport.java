/*
 * Contract for one U2F device link: open, exchange APDU commands for responses, cancel and close
 * it, and report its key type and extended-length support.
 */
package com.evlatia.fido.u2f.client;

import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

public interface U2fDeviceTransport
{
	String getKeyType();

	void open();

	void close();

	void cancel();

	boolean isExtendedLengthApduSupported();

	U2fApduResponse sendApduCommand(ApduCommand command) throws U2fTransportException, U2fApduException;
}
