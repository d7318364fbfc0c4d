/*
 * Sends U2F APDUs to a virtual key on the phone through an IsoDepWrapper, the same wrapper type
 * the NFC package provides. The wrapper is built for each command from a class name rather than a
 * tag. getKeyType reports "virtual", and open, close and cancel do nothing.
 */
package com.evlatia.fido.u2f.client.virtual;

import android.app.Activity;
import android.util.Log;

import com.evlatia.fido.u2f.client.U2fDeviceTransport;
import com.evlatia.fido.u2f.client.U2fTransportException;
import com.evlatia.fido.u2f.client.nfc.IsoDepWrapper;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

import java.io.IOException;

public class U2fVirtualDeviceTransport implements U2fDeviceTransport {

	private final static String TAG = "U2fVirtDevTransport";

	private final Activity mActivity;

	public U2fVirtualDeviceTransport(Activity activity) {
		Log.v(TAG,  "U2fVirtualDeviceTransport([activity]): START");
		mActivity = activity;
	}

	@Override
	public U2fApduResponse sendApduCommand(ApduCommand apduCommand)
			throws U2fTransportException, U2fApduException {
		Log.v(TAG,  "sendApduCommand([apduCommand]): START");

		byte[] rawResponse = null;
		try {
			// A new wrapper is built for every command, so no state is kept between calls.
			IsoDepWrapper isoDep = new IsoDepWrapper(null, "com.evlatia.client.lib.virtualisodep.VirtualIsoDep", mActivity);
			rawResponse = isoDep.transceive(apduCommand.getBytes());
		} catch (IOException e) {
			// I/O failures become a U2fTransportException with the cause attached.
			throw new U2fTransportException("Error communicating with the virtual key.", e);
		}

		Log.v(TAG,  "sendApduCommand([apduCommand]): END");
		// Unlike the HID transport, the raw reply is wrapped without any length check.
		return new U2fApduResponse(rawResponse);
	}

	@Override
	public String getKeyType() {
		return "virtual";
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public void cancel() {
	}

	@Override
	public boolean isExtendedLengthApduSupported() {
		return true;
	}
}
