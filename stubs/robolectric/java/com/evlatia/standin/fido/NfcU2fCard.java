package com.evlatia.standin.fido;

import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for an NFC security key: an ISO-DEP card (extended-length APDUs) whose U2F applet is
 * its SoftU2fKey, tapped on the phone through Robolectric's NfcAdapter (reader mode). Robolectric's
 * IsoDep shadow only replays scripted answers, so the shadow below hands each APDU the client
 * transceives to the card of the tag.
 */
public class NfcU2fCard {

	private static final Map<Tag, NfcU2fCard> CARDS = new IdentityHashMap<>();

	private final Tag mTag;
	private final SoftU2fKey mKey;

	public NfcU2fCard(String name) {
		mTag = Tag.createMockTag(name.getBytes(), new int[]{TagTechnology.ISO_DEP}, new Bundle[]{new Bundle()}, 0);
		mKey = new SoftU2fKey(name);
		CARDS.put(mTag, this);
	}

	/** Holds the card to the phone: the NFC service reports the tag from its own thread. */
	public void tap() throws InterruptedException {
		Thread nfcService = new Thread(() -> shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()))
				.dispatchTagDiscovered(mTag));
		nfcService.start();
		nfcService.join();
	}

	/** An IsoDep of a stand-in card: its APDUs go to the card. */
	@Implements(IsoDep.class)
	public static class ShadowIsoDepToCard extends ShadowIsoDep {
		private NfcU2fCard mCard;

		@Implementation
		@Override
		protected void __constructor__(Tag tag) {
			mCard = CARDS.get(tag);
		}

		@Implementation
		@Override
		protected byte[] transceive(byte[] data) throws IOException {
			if (!isConnected()) {
				throw new IOException("Not connected to the card.");
			}
			// Unlike ShadowIsoDep, which replays scripted responses, each APDU is answered by the
			// card's SoftU2fKey.
			return mCard.mKey.transceive(data);
		}

		@Implementation
		@Override
		protected boolean isExtendedLengthApduSupported() {
			// Always true, whatever the tag.
			return true;
		}
	}
}
