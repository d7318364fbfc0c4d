package com.evlatia.standin.fido;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import com.evlatia.fido.u2f.ble.U2fBle;
import com.evlatia.fido.u2f.ble.U2fBleException;
import com.evlatia.fido.u2f.ble.U2fBleMessage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Bluetooth LE security key, already paired with the phone: it advertises the
 * FIDO U2F service (0xFFFD) to Robolectric's LE scanner and serves it over GATT: control point
 * (F1D0FFF1, written), status (F1D0FFF2, notified) and control point length (F1D0FFF3, 64 bytes).
 * It reassembles each request with the project's U2fBleMessage, answers MSG through its SoftU2fKey
 * and notifies the reply in fragments. Robolectric's GATT shadow drops the written bytes, so the
 * shadow below passes control point writes to the key.
 */
public class BleU2fKey {

	private static final int CONTROL_POINT_LENGTH = 64;
	private static final Map<String, BleU2fKey> KEYS = new HashMap<>();

	private final BluetoothDevice mDevice;
	private final String mName;
	private final SoftU2fKey mKey;
	private final BluetoothGattService mService;
	private final BluetoothGattCharacteristic mControlPoint;
	private final BluetoothGattCharacteristic mStatus;
	private final BluetoothGattCharacteristic mControlPointLength;
	private volatile boolean mFailFirstConnection;
	private volatile boolean mGarbleAnswers;
	private volatile boolean mDropNextRequest;
	private volatile boolean mSendKeepAlives;
	private final U2fBleMessage mRequest = new U2fBleMessage(CONTROL_POINT_LENGTH);
	private volatile boolean mWaitingForTouch;

	public BleU2fKey(String name, String address) {
		mName = name;
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);
		mKey = new SoftU2fKey(name);

		mService = new BluetoothGattService(U2fBle.SERVICE_U2F_AUTHENTICATOR_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mControlPoint = new BluetoothGattCharacteristic(U2fBle.CHARACTERISTIC_U2F_CONTROL_POINT_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
		mStatus = new BluetoothGattCharacteristic(U2fBle.CHARACTERISTIC_U2F_STATUS_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		mStatus.addDescriptor(new BluetoothGattDescriptor(U2fBle.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID,
				BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED));
		mControlPointLength = new BluetoothGattCharacteristic(U2fBle.CHARACTERISTIC_U2F_CONTROL_POINT_LENGTH_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED);
		mControlPointLength.setValue(new byte[]{0, CONTROL_POINT_LENGTH});
		mService.addCharacteristic(mControlPoint);
		mService.addCharacteristic(mStatus);
		mService.addCharacteristic(mControlPointLength);
		KEYS.put(address, this);
	}

	/** Sends one advertisement to the phone's running LE scans, with the bytes given after its own. */
	public void advertise(byte... tail) {
		ByteArrayOutputStream advertisement = new ByteArrayOutputStream();
		advertisement.write(new byte[]{0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xFD, (byte) 0xFF}, 0, 7);
		advertisement.write(mName.length() + 1);
		advertisement.write(0x09);
		advertisement.write(mName.getBytes(), 0, mName.length());
		advertisement.write(tail, 0, tail.length);
		ScanResult result = new ScanResult(mDevice, ScanRecord.parseFromBytes(advertisement.toByteArray()), -50, System.nanoTime());
		for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
		}
	}

	/** The key reports this control point length instead of 64. */
	public void reportControlPointLength(int length) {
		mControlPointLength.setValue(new byte[]{(byte) (length >> 8), (byte) length});
	}

	/** The next connection reports the connected state with status 133 (GATT_ERROR). */
	public void failFirstConnection() {
		mFailFirstConnection = true;
	}

	/** The key drops the connection instead of answering the next request. */
	public void dropNextRequest() {
		mDropNextRequest = true;
	}

	/** From now on each answer fragment starts with sequence number 5, out of order. */
	public void garbleAnswers() {
		mGarbleAnswers = true;
	}

	/** From now on each answer comes half a second after a keep-alive (0x82, status 0x01: processing). */
	public void sendKeepAlives() {
		mSendKeepAlives = true;
	}

	/** From now on a signing request (control byte 0x03) is answered 0x6985: user presence still required. */
	public void waitForTouch() {
		mWaitingForTouch = true;
	}

	private synchronized void write(final BluetoothGatt gatt, byte[] fragment) throws U2fBleException {
		mRequest.processMessageFragment(fragment);
		if (!mRequest.isComplete()) {
			return;
		}
		final byte command = mRequest.getTransportCommand();
		final byte[] message = mRequest.getMessage();
		if (mDropNextRequest) {
			mDropNextRequest = false;
			// Unlike a connected device, which would answer, the key reports a peer-terminated
			// disconnect from another thread and never answers the request.
			new Thread(() -> Shadow.<ShadowBluetoothGatt>extract(gatt).getGattCallback()
					.onConnectionStateChange(gatt, U2fBle.GATT_CONN_TERMINATE_PEER_USER, BluetoothProfile.STATE_DISCONNECTED)).start();
			return;
		}
		// The key answers on its own time, after the write has been acknowledged.
		new Thread(() -> {
			if (mSendKeepAlives) {
				synchronized (BleU2fKey.this) {
					mStatus.setValue(new byte[]{(byte) 0x82, 0x00, 0x01, 0x01});
					Shadow.<ShadowBluetoothGatt>extract(gatt).getGattCallback().onCharacteristicChanged(gatt, mStatus);
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
			// Every command but MSG, PING included, gets an ERROR reply with code 0x01, where a
			// key following the FIDO BLE transport echoes a PING back.
			byte[] response = command != U2fBle.U2F_TRANSPORT_MSG ? new byte[]{0x01}
					: mWaitingForTouch && message[1] == 0x02 && message[2] == 0x03 ? new byte[]{0x69, (byte) 0x85} : mKey.transceive(message);
			byte responseCommand = command == U2fBle.U2F_TRANSPORT_MSG ? command : U2fBle.U2F_TRANSPORT_ERROR;
			for (byte[] responseFragment : U2fBle.createMessageFragments(responseCommand, response, CONTROL_POINT_LENGTH)) {
				synchronized (BleU2fKey.this) {
					if (mGarbleAnswers) {
						responseFragment[0] = 0x05;
					}
					mStatus.setValue(responseFragment);
					Shadow.<ShadowBluetoothGatt>extract(gatt).getGattCallback().onCharacteristicChanged(gatt, mStatus);
				}
			}
		}).start();
	}

	/** A GATT connection that reaches the stand-in key of its device. */
	@Implements(BluetoothGatt.class)
	public static class ShadowGattToKey extends ShadowBluetoothGatt {
		@RealObject
		private BluetoothGatt mGatt;

		private BleU2fKey key() {
			return KEYS.get(mGatt.getDevice().getAddress());
		}

		/** A closed GATT object does not connect, as on a phone. */
		@Implementation
		@Override
		protected boolean connect() {
			if (isClosed()) {
				return false;
			}
			if (key() != null && key().mFailFirstConnection) {
				key().mFailFirstConnection = false;
				// Unlike ShadowBluetoothGatt, a pending failure reports connected with status 133
				// and returns true without calling super.connect, so no services are added for
				// that attempt.
				getGattCallback().onConnectionStateChange(mGatt, 133, BluetoothProfile.STATE_CONNECTED);
				return true;
			}
			if (key() != null) {
				addDiscoverableService(key().mService);
				allowCharacteristicNotification(key().mStatus);
			}
			return super.connect();
		}

		@Implementation
		@Override
		protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
			// ShadowBluetoothGatt keeps no written bytes for the key, so control point writes go
			// to the key first, then on to super.
			if (key() != null && characteristic == key().mControlPoint) {
				try {
					key().write(mGatt, characteristic.getValue());
				} catch (U2fBleException e) {
					return false;
				}
			}
			return super.writeCharacteristic(characteristic);
		}
	}
}
