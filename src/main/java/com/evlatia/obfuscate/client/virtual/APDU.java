/*
 * Models a javacard-style APDU for the virtual card: the constructor lays out the command, and the
 * response is collected in outgoing. A response must be built in order: setOutgoing clears earlier
 * bytes, setOutgoingLength announces the total, then sendBytesLong appends up to that total.
 */
package com.evlatia.obfuscate.client.virtual;

import java.io.ByteArrayOutputStream;

/**
 * One command APDU and the response built for it, in the manner of javacard's APDU: the header
 * and the command data sit in the buffer (data at getOffsetCdata()), the response is collected by
 * the send methods.
 */
public class APDU {

	private final byte[] buffer;
	private final int offsetCdata;
	private final int incomingLength;
	private final ByteArrayOutputStream outgoing = new ByteArrayOutputStream();
	private int outgoingLength = 0;

	/**
	 * Lays the command out as a short APDU (Lc in one byte, data at 5) or, for data longer than 255
	 * bytes, as an extended one (Lc in three bytes, data at 7).
	 */
	public APDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		incomingLength = data.length;
		// Example: 300 data bytes give offset 7, with buffer[5] 0x01, buffer[6] 0x2C and buffer[4]
		// left 0; 20 bytes give offset 5 with buffer[4] 0x14.
		offsetCdata = incomingLength > 255 ? 7 : 5;
		buffer = new byte[Math.max(offsetCdata + incomingLength, Constants.APDU_BUFFER_LENGTH)];
		buffer[0] = cla;
		buffer[1] = ins;
		buffer[2] = p1;
		buffer[3] = p2;
		if (offsetCdata == 7) {
			buffer[5] = (byte) (incomingLength >> 8);
			buffer[6] = (byte) incomingLength;
		} else {
			buffer[4] = (byte) incomingLength;
		}
		System.arraycopy(data, 0, buffer, offsetCdata, incomingLength);
	}

	public byte[] getBuffer() {
		return buffer;
	}

	/**
	 * The command data is in the buffer already; returns its length.
	 */
	public int setIncomingAndReceive() {
		return incomingLength;
	}

	public int getOffsetCdata() {
		return offsetCdata;
	}

	public void setOutgoing() {
		outgoing.reset();
	}

	public void setOutgoingLength(int length) {
		outgoingLength = length;
	}

	/**
	 * Appends length bytes of outData to the response.
	 */
	public void sendBytesLong(byte[] outData, short offset, short length) {
		// Counts bytes already collected, so several calls may fill the announced length but not
		// pass it; while outgoingLength is still 0, any non-empty send throws.
		if (outgoing.size() + length > outgoingLength) {
			throw new APDUException(APDUException.BAD_LENGTH);
		}
		outgoing.write(outData, offset, length);
	}

	/**
	 * Sends length bytes of the buffer as the whole response.
	 */
	public void setOutgoingAndSend(short offset, short length) {
		setOutgoing();
		setOutgoingLength(length);
		sendBytesLong(buffer, offset, length);
	}

	/**
	 * The response data sent so far.
	 */
	public byte[] getOutgoingData() {
		return outgoing.toByteArray();
	}
}
