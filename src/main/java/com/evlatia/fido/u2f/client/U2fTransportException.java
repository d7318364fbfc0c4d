/*
 * Error raised while exchanging data with a device over a transport, optionally wrapping the
 * exception that caused it.
 */
package com.evlatia.fido.u2f.client;

import com.evlatia.fido.u2f.U2fException;

/**
 * Generic error while communicating with U2F device over particular transport.
 */
public class U2fTransportException extends U2fException
{
	public U2fTransportException(String message)
	{
		super(message);
	}

	public U2fTransportException(String message, Exception e)
	{
		super(message, e);
	}
}
