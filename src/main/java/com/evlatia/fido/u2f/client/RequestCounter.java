/*
 * Hands out request numbers from one static counter shared by all callers; each call returns the
 * next number, starting at 1.
 */
package com.evlatia.fido.u2f.client;

public class RequestCounter
{
	private static int counter = 0;
	
	public static final int getCounter()
	{
		return ++counter;
	}
}
