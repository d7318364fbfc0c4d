/*
 * Answers each command APDU the way a card would. It parses the bytes, runs them on a new
 * VirtualCard given the context, and appends a two-byte status word after any output. The card is
 * new on every call, so it keeps no state in memory between calls.
 */
package com.evlatia.client.lib.virtualisodep;

import android.content.Context;

import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.obfuscate.client.virtual.APDU;
import com.evlatia.obfuscate.client.virtual.ISOException;
import com.evlatia.obfuscate.client.virtual.VirtualCard;

import java.io.ByteArrayOutputStream;

/**
 * The in-app virtual security key as an ISO-DEP card: each command APDU goes to a VirtualCard
 * that keeps its counter and key-handle key in the context's private files. The reply is the
 * response data and the status word: 9000, or the card's ISOException reason.
 */
public class VirtualIsoDep {

	private final Context mContext;

	public VirtualIsoDep(Context context) {
		mContext = context;
	}

	public byte[] transceive(byte[] data) {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// The status starts as success, and only the catch blocks replace it.
		short sw = (short) 0x9000;
		try {
			ApduCommand command = new ApduCommand(data);
			APDU apdu = new APDU(command.getCla(), command.getIns(), command.getP1(), command.getP2(), command.getPayloadData());
			VirtualCard card = new VirtualCard();
			card.setContext(mContext);
			card.process(apdu);
			response.write(apdu.getOutgoingData(), 0, apdu.getOutgoingData().length);
		} catch (U2fApduException e) {
			// SW_WRONG_LENGTH
			sw = (short) 0x6700;
		} catch (ISOException e) {
			sw = e.getReason();
		}
		// The status word is written big-endian. write keeps the low 8 bits, so sw >> 8 gives the
		// high byte; 0x6700 becomes 67 00.
		response.write(sw >> 8);
		response.write(sw);
		return response.toByteArray();
	}
}
