/*
 * Single-method callback that receives progress text as a plain string.
 */
package com.evlatia.fido.u2f.client;

public interface ProgressMessageListener
{
	void progressMessage(String message);
}
