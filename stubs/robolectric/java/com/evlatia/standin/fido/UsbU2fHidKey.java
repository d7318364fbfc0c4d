package com.evlatia.standin.fido;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a USB security key speaking U2FHID: a USB device with one HID interface and a pair
 * of 64-byte interrupt endpoints, plugged into Robolectric's UsbManager. It reassembles the
 * host's frames, answers INIT (a new channel, wink capability), WINK and MSG (the APDU goes to its
 * SoftU2fKey) and frames the reply. Robolectric's own UsbRequest shadow reads the incoming pipe
 * even for writes, so the two shadows below carry the packets between the project's U2fHidDevice
 * and this key instead.
 */
public class UsbU2fHidKey {

	private static final int PACKET_SIZE = 64;
	private static final byte CMD_MSG = (byte) 0x83;
	private static final byte CMD_INIT = (byte) 0x86;
	private static final byte CMD_WINK = (byte) 0x88;
	private static final byte CMD_ERROR = (byte) 0xBF;
	private static final Map<UsbEndpoint, UsbU2fHidKey> KEYS = new IdentityHashMap<>();
	private static int sDevices;

	private final UsbDevice mDevice;
	private final SoftU2fKey mKey;
	private final Queue<byte[]> mReplyPackets = new ArrayDeque<>();
	private final ByteArrayOutputStream mMessage = new ByteArrayOutputStream();
	private int mMessageLength;
	private byte mCommand;
	private int mNextChannel = 1;
	private volatile boolean mWaitingForTouch;

	public UsbU2fHidKey(String productName) {
		mDevice = device(productName, UsbConstants.USB_CLASS_HID, UsbConstants.USB_ENDPOINT_XFER_INT);
		mKey = new SoftU2fKey(productName);
		KEYS.put(mDevice.getInterface(0).getEndpoint(0), this);
		KEYS.put(mDevice.getInterface(0).getEndpoint(1), this);
	}

	/** A USB device with one interface of the class and a pair of 64-byte endpoints of the type, OUT then IN. */
	public static UsbDevice device(String productName, int interfaceClass, int endpointType) {
		UsbEndpoint out = new UsbEndpoint(0x01, endpointType, PACKET_SIZE, 1);
		UsbEndpoint in = new UsbEndpoint(0x81, endpointType, PACKET_SIZE, 1);
		UsbInterface hid = new UsbInterface(0, 0, "FIDO", interfaceClass, 0, 0);
		hid.setEndpoints(new Parcelable[]{out, in});
		UsbConfiguration configuration = new UsbConfiguration(1, "U2F", 0x80, 50);
		configuration.setInterfaces(new Parcelable[]{hid});
		return new UsbDevice.Builder("/dev/bus/usb/001/0" + (10 + sDevices++), 0xF1D0, 0x0001, 0, 0, 0, "Evlatia Test",
				productName, "1.0", new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "0001";
					}
				});
	}

	/** Plugs the key in, with the user's permission already granted. */
	public UsbDevice plugIn() {
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(mDevice, true);
		return mDevice;
	}

	/** Plugs the key in without permission, while the client listens: the attach broadcast. */
	public UsbDevice attach() {
		return attach(mDevice);
	}

	public static UsbDevice attach(UsbDevice device) {
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
		return device;
	}

	/** From now on a register waits for the user's touch: the key answers 0x6985 until touch(). */
	public void waitForTouch() {
		mWaitingForTouch = true;
	}

	public void touch() {
		mWaitingForTouch = false;
	}

	private synchronized void write(byte[] packet) {
		byte[] channel = Arrays.copyOf(packet, 4);
		int dataLength;
		if ((packet[4] & 0x80) != 0) {
			mCommand = packet[4];
			mMessageLength = ((packet[5] & 0xff) << 8) | (packet[6] & 0xff);
			mMessage.reset();
			dataLength = Math.min(mMessageLength, PACKET_SIZE - 7);
			mMessage.write(packet, 7, dataLength);
		} else {
			dataLength = Math.min(mMessageLength - mMessage.size(), PACKET_SIZE - 5);
			mMessage.write(packet, 5, dataLength);
		}
		if (mMessage.size() == mMessageLength) {
			reply(channel, mCommand, mMessage.toByteArray());
		}
	}

	private void reply(byte[] channel, byte command, byte[] request) {
		byte[] response;
		if (command == CMD_INIT) {
			ByteBuffer init = ByteBuffer.allocate(17).put(request, 0, 8).putInt(mNextChannel++);
			response = init.put(new byte[]{2, 1, 0, 0, 0x01}).array();
		} else if (command == CMD_WINK) {
			response = new byte[0];
		} else if (command == CMD_MSG) {
			// Only a register (INS 0x01) waits for touch; every other APDU goes to the key at
			// once.
			response = mWaitingForTouch && request[1] == 0x01 ? new byte[]{0x69, (byte) 0x85} : mKey.transceive(request);
		} else {
			// INIT, WINK and MSG are the only commands answered; any other, PING included, gets
			// ERROR with code 0x01, where U2FHID has PING echo its data.
			command = CMD_ERROR;
			response = new byte[]{0x01};
		}
		int position = Math.min(response.length, PACKET_SIZE - 7);
		mReplyPackets.add(ByteBuffer.allocate(PACKET_SIZE).put(channel).put(command)
				.putShort((short) response.length).put(response, 0, position).array());
		for (byte sequence = 0; position < response.length; sequence++) {
			int length = Math.min(response.length - position, PACKET_SIZE - 5);
			mReplyPackets.add(ByteBuffer.allocate(PACKET_SIZE).put(channel).put(sequence).put(response, position, length).array());
			position += length;
		}
	}

	private synchronized byte[] read() {
		return mReplyPackets.poll();
	}

	/** Carries each queued packet to or from the key that owns the endpoint. */
	@Implements(UsbRequest.class)
	public static class ShadowUsbRequestToKey {
		@RealObject
		private UsbRequest mRequest;
		private UsbDeviceConnection mConnection;
		private UsbEndpoint mEndpoint;

		@Implementation
		protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
			mConnection = connection;
			mEndpoint = endpoint;
			return KEYS.containsKey(endpoint);
		}

		@Implementation
		protected boolean queue(ByteBuffer buffer, int length) {
			UsbU2fHidKey key = KEYS.get(mEndpoint);
			if (mEndpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
				key.write(Arrays.copyOf(buffer.array(), length));
			} else {
				byte[] packet = key.read();
				if (packet == null) {
					// With no reply queued, the IN request fails at once instead of staying
					// pending as on a device.
					return false;
				}
				System.arraycopy(packet, 0, buffer.array(), 0, Math.min(length, packet.length));
			}
			// Every queued request completes at once, so requestWait hands back just the last one,
			// rather than blocking until one completes.
			Shadow.<ShadowConnectionToKey>extract(mConnection).mCompleted = mRequest;
			return true;
		}

		@Implementation
		protected void close() {
		}
	}

	/** The system's USB permission dialog: it keeps each device asked for (a test clears it), and the user does not answer. */
	@Implements(UsbManager.class)
	public static class ShadowUsbPermissionDialog extends ShadowUsbManager {
		public static final List<UsbDevice> ASKED = new CopyOnWriteArrayList<>();

		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent intent) {
			// Only records the device; no permission result is ever broadcast, so the pending
			// intent is never sent.
			ASKED.add(device);
		}
	}

	/** requestWait() hands back the request that completed last. */
	@Implements(UsbDeviceConnection.class)
	public static class ShadowConnectionToKey extends ShadowUsbDeviceConnection {
		private UsbRequest mCompleted;

		@Implementation
		@Override
		protected UsbRequest requestWait() {
			return mCompleted;
		}
	}
}
