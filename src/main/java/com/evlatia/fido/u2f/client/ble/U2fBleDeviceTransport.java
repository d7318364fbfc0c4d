/*
 * Adapts a U2fBleDevice to the U2fDeviceTransport interface: each APDU command's bytes go to the
 * device as a U2F_TRANSPORT_MSG request, and the reply bytes come back as a U2fApduResponse. Open
 * and close are passed straight to the device, and cancel also closes it.
 */
package com.evlatia.fido.u2f.client.ble;

import android.util.Log;

import com.evlatia.fido.u2f.ble.U2fBle;
import com.evlatia.fido.u2f.client.U2fDeviceTransport;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

public class U2fBleDeviceTransport implements U2fDeviceTransport {
	private final static String TAG = "U2fBleDeviceTransport";

	private final U2fBleDevice mU2fBleDevice;

	public U2fBleDeviceTransport(U2fBleDevice u2fBleDevice) {
		Log.v(TAG, "U2fBleDeviceTransport([u2FBleDevice]): START");

		mU2fBleDevice = u2fBleDevice;
	}

	@Override public U2fApduResponse sendApduCommand(ApduCommand request) throws U2fApduException {
		Log.v(TAG, "sendApduCommand([apduCommand]): START");

		byte[] u2fRequest = request.getBytes();
		byte[] u2fResponse = mU2fBleDevice.sendRequest(U2fBle.U2F_TRANSPORT_MSG, u2fRequest);
		Log.v(TAG, "sendApduCommand([apduCommand]): END");

		// Fewer than two reply bytes, or none at all, yields null rather than a U2fApduResponse,
		// so callers must check the result for null.
		return ((u2fResponse != null) && (u2fResponse.length >= 2)) ? new U2fApduResponse(u2fResponse) : null;
	} // end sendApduCommand(ApduCommand request)

	@Override public String getKeyType() {
		return "ble";
	}

	@Override public boolean isExtendedLengthApduSupported() {
		return true;
	}

	@Override public void open() {
		Log.v(TAG, "open([]): START");

		mU2fBleDevice.open();
	}

	@Override public void close() {
		Log.v(TAG, "close([]): START");

		mU2fBleDevice.close();
	}

	@Override public void cancel() {
		Log.v(TAG, "cancel([]): START");
		// Cancelling has no separate abort path; it ends the device session exactly as close does.
		mU2fBleDevice.close();
	}

	public boolean isWc2Headset() {
		return mU2fBleDevice.isWc2Headset();
	}
}
