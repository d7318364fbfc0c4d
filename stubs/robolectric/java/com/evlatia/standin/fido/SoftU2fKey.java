package com.evlatia.standin.fido;

import android.content.Context;
import android.content.ContextWrapper;

import com.evlatia.client.lib.virtualisodep.VirtualIsoDep;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Stand-in for the secure element inside a hardware security key (the USB, BLE and NFC keys of
 * the tests): it answers U2F command APDUs through the project's own VirtualCard (by way of
 * VirtualIsoDep), and keeps its signature counter and key-handle key in a folder of its own, so
 * each key knows only the handles it made itself.
 */
public class SoftU2fKey {

	private final Context mStorage;

	public SoftU2fKey(String name) {
		// The folder is named only by the key name, so two keys made with the same name share
		// their counter and key-handle key.
		final File folder = new File(RuntimeEnvironment.getApplication().getFilesDir().getParentFile(), "standin-key-" + name);
		folder.mkdirs();
		mStorage = new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Context getApplicationContext() {
				return this;
			}

			@Override
			public File getFilesDir() {
				return folder;
			}

			@Override
			public FileInputStream openFileInput(String fileName) throws FileNotFoundException {
				return new FileInputStream(new File(folder, fileName));
			}

			@Override
			public FileOutputStream openFileOutput(String fileName, int mode) throws FileNotFoundException {
				return new FileOutputStream(new File(folder, fileName));
			}
		};
	}

	/** One command APDU in, its response data and status word out. */
	public byte[] transceive(byte[] commandApdu) {
		return new VirtualIsoDep(mStorage).transceive(commandApdu);
	}
}
