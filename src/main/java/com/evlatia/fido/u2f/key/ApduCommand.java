/*
 * Represents an APDU command, either parsed from raw bytes or built from header fields and a
 * payload, and keeps both the fields and the full byte array. Parsing reads four header bytes, a
 * one-byte or three-byte Lc, the payload, then an optional one-byte or two-byte Le. Building
 * writes the same layout, with the Lc and Le widths chosen by extendedLength and Le always zero.
 * AuthenticationRequest and RegistrationRequest create their commands through the six-argument
 * constructor.
 */
package com.evlatia.fido.u2f.key;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ApduCommand {

    private byte cla;
    private byte ins;
    private byte p1;
    private byte p2;
    private byte lc1;
    private byte lc2;
    private byte lc3;
    private byte[] payloadData;
    private byte le1;
    private byte le2;
    /**
     * Holds the whole encoded command. When parsed, it is the caller's array itself and is not
     * copied; when built, it is a freshly allocated array.
     */
    private byte[] bytes;

    /**
     * Create a APDU Command from input raw bytes.<br>
     * Assumes the input bytes are in the APDU Command format:
     * <p>
     * byte0: class byte<br>
     * byte1: ins byte<br>
     * byte2: p1 byte<br>
     * byte3: p2 byte<br>
     * byte4: lc1 byte<br>
     * byte5: lc2 byte<br>
     * byte6: lc3 byte<br>
     * byteN: payload data<br>
     * byteN+1: le1 byte<br>
     * byteN+2: le2 byte<br>
     * </p>
     *
     * @param bytes APDU Command raw bytes
     * @throws U2fApduException
     */
    public ApduCommand(byte[] bytes) throws U2fApduException {
        this.bytes = bytes;
        try {

            DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(bytes));

            cla = inputStream.readByte();
            ins = inputStream.readByte();
            p1 = inputStream.readByte();
            p2 = inputStream.readByte();

            lc1 = inputStream.readByte();
            int dataLength;
            // A zero Lc byte opens an extended length only when more than a short Le follows.
            if (lc1 == 0 && inputStream.available() > 1) {
                lc2 = inputStream.readByte();
                lc3 = inputStream.readByte();
                // Masking with 0xff00 and 0x00ff undoes the sign extension of the bytes. For
                // example, lc2 0x01 and lc3 0x2C give 300, and lc3 0x80 gives 128 rather than a
                // negative value.
                dataLength = ((lc2 << 8) & 0xff00) | ((lc3) & 0x00ff);
            } else {
                dataLength = (lc1 & 0x00ff);
            }
            payloadData = new byte[dataLength];
            // readFully throws EOFException when fewer payload bytes remain than Lc declares, and
            // that surfaces as U2fApduException below.
            inputStream.readFully(payloadData);

            // The bytes left after the payload decide Le. Nothing leaves both fields zero, one
            // byte sets le1 only, two bytes set le1 and le2, and three or more fall through to the
            // exception.
            switch (inputStream.available()) {
                case 0:
                    // empty le field - no byte follows
                    le1 = 0;
                    le2 = 0;
                    break;
                case 1:
                    // 1 short le field
                    le1 = inputStream.readByte();
                    break;
                case 2:
                    // extended le field
                    le1 = inputStream.readByte();
                    le2 = inputStream.readByte();
                    break;
                case 3:
                    // three trailing bytes are no Le field
                default:
                    throw new U2fApduException("Error when parsing raw APDU Command");

            }

        } catch (IOException e) {
            // Any read past the end lands here, for example an array shorter than the four header
            // bytes plus Lc.
            throw new U2fApduException("Error when parsing raw APDU Command", e);
        }
    }

    /**
     * Assumes extendedLength = true
     */
    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] payloadData) throws
            U2fApduException {
        this(cla, ins, p1, p2, payloadData, true);
    }

    public ApduCommand(byte cla, byte ins, byte p1, byte p2, byte[] payloadData, boolean extendedLength) throws
            U2fApduException {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        // A null payload is treated as empty, giving an Lc of zero and no data bytes.
        if (payloadData == null) {
            payloadData = new byte[0];
        }
        if (extendedLength) {
            lc1 = 0;
            // The extended Lc is a zero byte followed by the length big-endian in two bytes; a
            // 300-byte payload gives 00 01 2C.
            lc2 = (byte) ((payloadData.length & 0xff00) >> 8);
            lc3 = (byte) (payloadData.length & 0x00ff);
        } else {
            // The short form holds the length in one byte, so lengths above 255 are refused
            // instead of wrapping.
            if (payloadData.length > 255) {
                throw new U2fApduException
                        ("Payload data length (" + payloadData.length + ") is greater than 255 when using a short length field.");
            }

            lc1 = (byte) (payloadData.length & 0x000ff);
        }
        this.payloadData = payloadData;


        // Built commands always carry Le as zeros.
        le1 = 0;
        le2 = 0;

        // The envelope is the four header bytes plus either three Lc and two Le bytes (extended)
        // or one of each (short). A 64-byte payload gives 73 bytes extended or 70 short.
        int apduEnvelopeLength = extendedLength ? 9 : 6;
        int apduLength = apduEnvelopeLength + payloadData.length;
        bytes = new byte[apduLength];

        ByteBuffer byteBuf = ByteBuffer.wrap(bytes);
        byteBuf
                .put(this.cla)
                .put(this.ins)
                .put(this.p1)
                .put(this.p2);
        if (extendedLength) {
            byteBuf.put(lc1)
                    .put(lc2)
                    .put(lc3);
        } else {
            byteBuf.put(lc1);
        }

        // An empty payload skips the put, so only the header, Lc and Le are written.
        if (this.payloadData.length > 0) {
            byteBuf.put(this.payloadData);
        }
        if (extendedLength) {
            byteBuf.put(le1)
                    .put(le2);
        } else {
            byteBuf.put(le1);
        }
    }

    public byte getCla() {
        return cla;
    }

    public byte getIns() {
        return ins;
    }

    public byte getP1() {
        return p1;
    }

    public byte getP2() {
        return p2;
    }

    public byte getLc1() {
        return lc1;
    }

    public byte getLc2() {
        return lc2;
    }

    public byte getLc3() {
        return lc3;
    }

    public byte[] getPayloadData() {
        return payloadData;
    }

    public byte getLe1() {
        return le1;
    }

    public byte getLe2() {
        return le2;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public String toString() {
        return "ApduCommand{" +
                "cla=" + cla +
                ", ins=" + ins +
                ", p1=" + p1 +
                ", p2=" + p2 +
                ", lc1=" + lc1 +
                ", lc2=" + lc2 +
                ", lc3=" + lc3 +
                ", payloadData=" + Arrays.toString(payloadData) +
                ", le1=" + le1 +
                ", le2=" + le2 +
                ", bytes=" + Arrays.toString(bytes) +
                '}';
    }
}
