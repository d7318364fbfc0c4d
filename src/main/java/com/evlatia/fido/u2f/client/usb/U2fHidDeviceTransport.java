/*
 * Sends one U2F APDU to a USB HID key, repeating it while the key answers that user presence is
 * still needed. sendApduCommand opens the device and loops through a short sleep, a wink and a
 * U2FHID_MSG request. It then closes the device and wraps the reply. cancel() sets a volatile flag
 * that the loop checks between steps, so another thread can end the wait. Progress messages from
 * the device arrive through message() and go to the log.
 */
package com.evlatia.fido.u2f.client.usb;

import android.util.Log;

import com.evlatia.fido.u2f.client.U2fDeviceTransport;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

public class U2fHidDeviceTransport implements U2fDeviceTransport, U2fHidDevice.Progress {

	private final static String TAG = "U2fHidDeviceTransport";

	private final U2fHidDevice mU2fHidDevice;
	private volatile boolean mCancel = false;

	public U2fHidDeviceTransport(U2fHidDevice u2fHidDevice) {
		mU2fHidDevice = u2fHidDevice;
	}

	@Override
	public U2fApduResponse sendApduCommand(ApduCommand apduCommand) throws U2fApduException {
		Log.v(TAG,  "sendApduCommand([apduCommand]): START");
		// Cleared on entry so that a cancel left over from an earlier request does not stop this
		// one.
		mCancel = false;

		byte[] out = null;
		boolean wink = true;
		int failCount = 0;

		byte[] u2fRequest = apduCommand.getBytes();

		// Progress callbacks from the device are routed to message() below.
		mU2fHidDevice.setProgress(this);
		mU2fHidDevice.open();

		try {
			// Repeat the request while the key reports that user presence is still required.
			while (true) {
				out = null;
				if (mCancel) {
					break;
				}

				try {
		    		Thread.sleep( 250 ); // Sleep, just a little bit.
		    	}
		    	catch (InterruptedException e) {}

				if(wink) {
					if (mCancel) {
						break;
					}
					if(!mU2fHidDevice.wink()) {
						failCount++;
						break;
					}
				}

				if (mCancel) {
					break;
				}

				out = mU2fHidDevice.sendRequest(U2fHidDevice.U2FHID_MSG, u2fRequest);
				if(out == null) {
					failCount++;
					break;
				}

				if (mCancel) {
					break;
				}

				// A two-byte 0x6985 reply means the key is waiting for a touch, so the same
				// request is sent again after the next 250 ms pause; any other reply ends the
				// loop.
				if ((failCount < 3) && isTestOfUserPresence(out)) {
					continue;
				}

				break;
			}
		} catch (Exception ignore) {}

		mU2fHidDevice.close();

		Log.v(TAG,  "sendApduCommand([apduCommand]): END");
		// A reply shorter than two bytes has no status word, so null is returned. Null is also
		// returned after a cancel, a failed wink or a null send result.
		return out != null && out.length >= 2 ? new U2fApduResponse(out) : null;
	}

	@Override
	public String getKeyType() {
		return "usb";
	}

	@Override
	public void open() {
	}

	@Override
	public void close() {
	}

	@Override
	public void cancel() {
		mCancel = true;
	}

	@Override
	public boolean isExtendedLengthApduSupported() {
		return true;
	}

	// Status word 0x6985: conditions not satisfied (test of user presence required)
	private boolean isTestOfUserPresence(byte[] response) {
		// Masking with 0xff turns the signed bytes into 0..255 before comparing, so the byte 0x85,
		// which Java reads as -123, still matches.
		return response != null && response.length == 2 && ((response[0] & 0x00ff) == 0x69) && ((response[1] & 0x00ff) == 0x85);
	}

    @Override
    public void message(String message) {
        Log.d(TAG,  message);
    }
}
