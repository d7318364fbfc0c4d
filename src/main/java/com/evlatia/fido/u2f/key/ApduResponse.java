/*
 * Splits a response APDU into its payload and the trailing two status bytes, or assembles one from
 * a payload and status bytes. The fields sw1, sw2 and the two-element sw array hold the same
 * status.
 */
package com.evlatia.fido.u2f.key;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ApduResponse {

    private byte[] bytes;
    private byte[] payloadData;
    private byte sw1;
    private byte sw2;
    private byte[] sw;

    public ApduResponse(byte[] bytes) throws U2fApduException {
        this.bytes = bytes;
        // A null array is accepted; it leaves payloadData and sw null and both status bytes zero.
        if (bytes != null) {
            if (bytes.length < 2) {
                throw new U2fApduException("APDU response shorter than its status word");
            }
            try {
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bytes));

                // Everything except the last two bytes is payload. A six-byte response gives four
                // payload bytes, then sw1 and sw2; a two-byte response gives an empty payload.
                int dataLength = bytes.length - 2;
                payloadData = new byte[dataLength];
                inputStream.readFully(payloadData);
                sw1 = inputStream.readByte();
                sw2 = inputStream.readByte();

                sw = new byte[2];
                sw[0] = sw1;
                sw[1] = sw2;

            } catch (IOException e) {
                throw new U2fApduException("Error when parsing raw APDU Command", e);
            }
        }
    }

    public byte[] getPayloadData() {
        return payloadData;
    }

    /**
     * Reads only the first two entries of sw and keeps the given arrays without copying.
     * payloadData must not be null, since its length sizes the encoded array.
     */
    public ApduResponse(byte[] payloadData, byte[] sw) {
        this.payloadData = payloadData;
        this.sw = sw;
        this.sw1 = sw[0];
        this.sw2 = sw[1];

        bytes = new byte[payloadData.length + 2];
        ByteBuffer.wrap(bytes).put(this.payloadData).put(sw1).put(sw2);
    }

    public ApduResponse(byte[] payloadData, byte sw1, byte sw2) {
        this.payloadData = payloadData;
        this.sw1 = sw1;
        this.sw2 = sw2;
        sw = new byte[2];
        sw[0] = sw1;
        sw[1] = sw2;

        bytes = new byte[payloadData.length + 2];
        ByteBuffer.wrap(bytes).put(this.payloadData).put(this.sw1).put(this.sw2);

    }

    public byte getSw1() {
        return sw1;

    }

    public byte getSw2() {
        return sw2;
    }


    public byte[] getBytes() {

        return bytes;
    }

    public byte[] getSw() {
        return sw;
    }
}
