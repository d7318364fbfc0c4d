/*
 * Carries U2F failures as a checked exception, optionally wrapping the lower-level exception that
 * caused them so callers see both.
 */
package com.evlatia.fido.u2f;

/**
 * Checked error of the U2F layer: bad APDU or message data, a failed transport, a key that
 * answered with an unexpected status.
 */
public class U2fException extends Exception
{
	public U2fException(String message)
	{
		super(message);
	}

	public U2fException(String message, Exception cause)
	{
		super(message, cause);
	}
}
