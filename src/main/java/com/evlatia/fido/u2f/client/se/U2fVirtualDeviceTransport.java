/*
 * Serves as the device-side transport built by U2fVirtualClientTransport for each activation,
 * reporting key type "virtual" and extended-length APDU support. open, close and cancel only log
 * or do nothing, and sendApduCommand wraps its response bytes in a U2fApduResponse.
 */
package com.evlatia.fido.u2f.client.se;

import android.app.Activity;
import android.util.Log;

import com.evlatia.fido.u2f.client.U2fDeviceTransport;
import com.evlatia.fido.u2f.client.U2fTransportException;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

public class U2fVirtualDeviceTransport implements U2fDeviceTransport {
    private static final String TAG = "U2fVirtDevTransport";

    private static final byte[] AID = new byte[]{(byte) 0xa0, (byte) 0x00, (byte) 0x00, (byte) 0x06, (byte) 0x47, (byte) 0x2f, (byte) 0x00, (byte) 0x01};
    private final Activity mActivity;

    public U2fVirtualDeviceTransport(Activity activity) {
        Log.v(TAG, "U2fVirtualDeviceTransport([activity]): START");
        mActivity = activity;
    }

    @Override
    public U2fApduResponse sendApduCommand(ApduCommand apduCommand) throws U2fTransportException, U2fApduException {
        Log.v(TAG, "sendApduCommand([apduCommand]): START");
        byte[] rawResponse = null;

        Log.v(TAG, "sendApduCommand([apduCommand]): END");
        return new U2fApduResponse(rawResponse);
    }

    @Override
    public String getKeyType() {
        // Matches the id "virtual" that U2fVirtualClientTransport gives its U2fSecurityKey.
        return "virtual";
    }

    @Override
    public boolean isExtendedLengthApduSupported() {
        // Reports that commands sent here may use extended-length APDU encoding.
        return true;
    }

    @Override
    public void open() {
        // Nothing needs opening; the call is only logged.
        Log.v(TAG, "open([]): START");

    }

    @Override
    public void close() {
        Log.v(TAG, "close([]): START");

    }

    @Override
    public void cancel() {
        // No operation for Virtual
    }
}
