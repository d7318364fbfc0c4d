/*
 * Carries U2F APDUs to a security key over an NFC IsoDep link. The constructor does all setup in a
 * fixed order: it wraps the tag, sets a 40-second timeout, connects, then selects the U2F applet.
 * If no applet answers, it closes the link and throws, so a constructed object is always connected
 * and selected. sendApduCommand sends each command and, while the card answers with SW1 0x61,
 * fetches the rest with GET RESPONSE, handing one joined response to U2fApduResponse.
 */
package com.evlatia.fido.u2f.client.nfc;

import android.content.SharedPreferences;
import android.nfc.Tag;
import android.util.Log;

import com.evlatia.fido.u2f.client.U2fDeviceTransport;
import com.evlatia.fido.u2f.client.U2fTransportException;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class U2fNfcDeviceTransport implements U2fDeviceTransport {
    private static final String TAG = "U2fNfcDeviceTransport";

    // GET RESPONSE command (ISO 7816-4), used to fetch the remaining
    // response data while the card answers with SW1 0x61
    private static final byte[] GET_RESPONSE_APDU = {
            (byte) 0x00, // CLA
            (byte) 0xC0, // INS
            (byte) 0x00, // P1
            (byte) 0x00, // P2
            (byte) 0x00, // Le
    };

    private final IsoDepWrapper isoDep;

    public U2fNfcDeviceTransport(Tag tag) throws U2fTransportException {

        // Open connection to NFC tag
        isoDep = new IsoDepWrapper(tag,android.nfc.tech.IsoDep.class.getName(),null);


        // Set timeout to 40 seconds
        isoDep.setTimeout(40 * 1000);

        // Connect to the tag
        try {
            isoDep.connect();
        } catch (IOException e) {
            e.printStackTrace();
            throw new U2fTransportException("Error connecting to NFC tag.", e);
        }

        // Now, check if this an U2F device.
        NfcSelectAid nfcSelect = new NfcSelectAid();
        // The link is closed before throwing, so a failed selection leaves no open connection
        // behind.
        if (!nfcSelect.isAppSelectedByName(isoDep, null)){
            Log.v(TAG, "Unable to find valid NFC app.");
            close();
            throw new U2fTransportException("Unable to find valid NFC app.");
        }
    }

    public U2fNfcDeviceTransport(Tag tag, SharedPreferences sharedPref) throws U2fTransportException {
       this(tag);
    }

    @Override
    public U2fApduResponse sendApduCommand(ApduCommand apduCommand) throws U2fTransportException, U2fApduException {
        Log.v(TAG, "sendApduCommand([apduCommand]): START");

        byte[] rawResponse;
        try {
            rawResponse = isoDep.transceive(apduCommand.getBytes());

            // The last two bytes are SW1 SW2, and SW1 0x61 means more response data is waiting.
            // Example: the card returns D1 61 10, then GET RESPONSE returns D2 90 00, and the
            // caller gets D1 D2 90 00, keeping only the final status word.
            if ( rawResponse[rawResponse.length - 2] == (byte) 0x61) {
                // Request another command
                ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);
                // Each round's data is written without its status word; only the last round's
                // status is appended after the loop.
                bos.write(rawResponse, 0,
                        rawResponse.length - 2);
                do {
                    // The GET RESPONSE command ends in Le 0x00, which in a short APDU asks for up
                    // to 256 bytes of the pending data per round.
                    rawResponse = isoDep.transceive(GET_RESPONSE_APDU);
                    bos.write(rawResponse, 0,
                            rawResponse.length - 2);

                    // Keep polling while the card reports more data
                } while (rawResponse[rawResponse.length - 2] == (byte) 0x61);

                // One last write of the last status information
                bos.write(rawResponse, rawResponse.length - 2, 2);

                rawResponse = bos.toByteArray();
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new U2fTransportException("Error communicating with the NFC tag.", e);
        }

        Log.v(TAG, "sendApduCommand([apduCommand]): END");

        return new U2fApduResponse(rawResponse);
    }

    @Override
    public String getKeyType() {
        return "nfc";
    }

    @Override
    public boolean isExtendedLengthApduSupported() {
        return isoDep.isExtendedLengthApduSupported();
    }

    /**
     * Nothing to do here, because the constructor has already connected and selected the applet.
     */
    @Override
    public void open() {

    }

    @Override
    public void close() {
        // An IOException on close is dropped, so close never fails for its caller, including the
        // constructor's failure path.
        try {
            isoDep.close();
        } catch (IOException e) {
        }
    }

    @Override
    public void cancel() {
        // No operation for nfc
    }
}
