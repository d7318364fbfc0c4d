/*
 * Runs U2F request/response exchanges with one Bluetooth LE authenticator as a blocking call built
 * on Android's asynchronous GATT callbacks. sendRequest() records the command and data, then
 * either connects or, when already connected, starts writing at once. On a new connection, the
 * callback chain runs: discover services, request a larger MTU on API 21+, read the control point
 * length, enable status notifications; the descriptor write then starts the fragment writes. Each
 * request fragment is written only after the previous write succeeds, and each status notification
 * feeds one response fragment into a shared assembler. The caller's thread polls a volatile flag
 * that is set by a complete response, a rejected fragment or a disconnect.
 */
package com.evlatia.fido.u2f.client.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.evlatia.fido.u2f.ble.U2fBle;
import com.evlatia.fido.u2f.ble.U2fBleBroadcastListener;
import com.evlatia.fido.u2f.ble.U2fBleBroadcastReceiver;
import com.evlatia.fido.u2f.ble.U2fBleException;
import com.evlatia.fido.u2f.ble.U2fBleMessage;
import com.evlatia.ui.LogUtil;
import com.evlatia.ui.UiUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * One instance holds at most one request in flight, since the command, data, fragment queue and
 * completion flag are single fields; it is also a click listener so a list row can start bonding.
 */
public class U2fBleDevice implements View.OnClickListener {
	private static final String TAG = "U2fBleDevice";

	// Bluetooth LE state
	private final Context mContext;
	private final BluetoothDevice mBluetoothDevice;

	/**
	 * Command byte of the current request, kept in a field because the fragments may be built
	 * later from a GATT callback rather than inside sendRequest().
	 */
	private byte mCommand;

	private BluetoothGatt mBluetoothGatt;

	private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics;

	private int mConnectionState = STATE_DISCONNECTED;
	private boolean mAclConnected = false;

	/**
	 * Only connected versus disconnected is tracked; the values 0 and 2 equal BluetoothProfile's
	 * STATE_DISCONNECTED and STATE_CONNECTED.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;

	// GATT status codes that have no public constant in the SDK.
	private static final int GATT_ERROR = 133;
	private static final int GATT_CONN_TERMINATE_PEER_USER = 19;

	/**
	 * Handles looked up in onServicesDiscovered and null until then; requests go out through the
	 * control point and responses arrive as notifications on the status characteristic, which are
	 * switched on through its client configuration descriptor.
	 */
	private BluetoothGattCharacteristic mU2fControlPoint;
	private BluetoothGattCharacteristic mU2fStatus;
	private BluetoothGattDescriptor mU2fStatusDescriptor;
	private BluetoothGattCharacteristic mU2fControlPointLength;
	private BluetoothGattCharacteristic mU2fServiceRevision;
	private BluetoothGattCharacteristic mU2fServiceRevisionBitfield;

	/**
	 * Fragments still to be written for the current request; null when no send is in progress, so
	 * write confirmations that arrive afterwards do nothing.
	 */
	Queue<byte[]> mRequestFragmentQueue = null;
	/**
	 * Maximum fragment size read from the device; -1 until a valid length is read, and set back to
	 * -1 after an out-of-range one.
	 */
	private int mControlPointLengthValue = -1;
	/**
	 * Written on Bluetooth callback threads and read by the polling loop in sendRequest(), hence
	 * volatile.
	 */
	private volatile boolean mProcessingComplete = false;
	private boolean mBonded = false;

	private byte[] mRequestMessage = null;

	/**
	 * One assembler is reused for every response; sendRequest() tells a fresh answer from the
	 * previous one by comparing array references.
	 */
	private U2fBleMessage mU2fBleResponseMessage = new U2fBleMessage();
	private long mTimeScanned;
	private long mSendStartTime;
	private U2fBleBroadcastListener mU2fBleBroadcastListener;

	/**
	 * Construction counts as a sighting, so a new device is not expired during its first six
	 * seconds.
	 */
	public U2fBleDevice(final Context context, final BluetoothDevice bluetoothDevice) {
		Log.v(TAG, "U2fBleDevice([bluetoothDevice]): START");
		mContext = context;
		mBluetoothDevice = bluetoothDevice;
		mRequestMessage = null;

		updateTimeScanned();
	}

	private void pause() {
		try {
			Thread.sleep(850);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Call this on each scan result for the device to keep isExpired() from dropping it.
	 */
	public void updateTimeScanned() {
		this.mTimeScanned = System.currentTimeMillis();
	}

	/**
	 * A connected device never expires; otherwise it expires once more than 6000 ms have passed
	 * since the last sighting, so exactly 6000 ms still counts as present and 6001 ms does not.
	 */
	public boolean isExpired() {
		if (mConnectionState == STATE_CONNECTED) {
			return false;
		}

		if ((System.currentTimeMillis() - mTimeScanned) > (1000 * 6)) {
			return true;
		}

		return false;
	}

	/**
	 * Takes two steps: setCharacteristicNotification only enables delivery on the phone, while the
	 * descriptor write asks the device to send; onDescriptorWrite then sees the enable value and
	 * starts the request.
	 */
	private void enableU2fStatusNotifications() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.setCharacteristicNotification(mU2fStatus, true);
			mU2fStatusDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(mU2fStatusDescriptor);
		}
	}

	/**
	 * Exceptions are swallowed, so a call made before services were discovered, while the handles
	 * are still null, does not throw.
	 */
	private void disableU2fStatusNotifications() {
		Log.v(TAG, "disableU2fStatusNotifications([]): START");
		if (mBluetoothGatt != null) {
			try {
				mBluetoothGatt.setCharacteristicNotification(mU2fStatus, false);
				mU2fStatusDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(mU2fStatusDescriptor);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Always returns true without touching the radio.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean open() {
		Log.v(TAG, "open([]): START");

		// The connection is set up lazily by sendRequest().
		return true;
	}

	/**
	 * On API 23+ the LE transport is requested explicitly. The result only tells whether a GATT
	 * object was created; the connection outcome arrives later in onConnectionStateChange.
	 */
	private boolean connectToGattServer() {
		Log.v(TAG, "connectToGattServer([]): START");
		boolean result = true;
		if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.M)) {
			mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback,
					BluetoothDevice.TRANSPORT_LE);
		} else {
			mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
		}

		if (mBluetoothGatt != null) {
			mBluetoothGatt.connect();
		} else {
			Log.v(TAG, "open([]): Failed to ");
			result = false;
		}
		return result;
	}

	/**
	 * Releases the listener and asks the device to stop notifications. The GATT link is dropped
	 * only for devices whose name passes the check below; other devices stay connected, and a
	 * later sendRequest() writes over the same link.
	 */
	public void close() {
		Log.v(TAG, "close([]): START");
		U2fBleBroadcastReceiver.unregisterListener(mU2fBleBroadcastListener);
		mU2fBleBroadcastListener = null;

		disableU2fStatusNotifications();

		String name = mBluetoothDevice.getName();
		if (name != null && (name.startsWith("WC2_U2F") || name.equals("U2F_EA673BBE7C08"))) {
			try {
				mBluetoothGatt.disconnect();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Blocks the calling thread, checking every 250 ms, with no timeout: only a complete response,
	 * a rejected fragment, a disconnect or an interrupt ends the wait. A null data argument is
	 * sent as an empty payload.
	 */
	public byte[] sendRequest(final byte command, final byte[] commandDataArg) {
		Log.v(TAG, "sendRequest([command, requestMessage]): START");
		byte[] commandData = commandDataArg == null ? new byte[0] : commandDataArg;

		Log.d(TAG, "sendRequest: requestMessage: " + LogUtil.hexDump("requestMessage: ", commandData));
		mRequestMessage = commandData;

		// Reset before any GATT work, so a flag left true by the last request cannot end this wait
		// at once.
		mProcessingComplete = false;
		mCommand = command;
		// Each answer gets a new message array, so one still the same after the wait is the previous answer.
		byte[] previousMessage = mU2fBleResponseMessage.getMessage();

		// A live connection skips the setup chain and writes at once; otherwise connecting starts
		// the chain that ends in startSendingRequest().
		if (mConnectionState != STATE_CONNECTED) {
			connectToGattServer();
		} else {
			startSendingRequest();
		}

		// Block until the response is complete or the connection drops.
		while (!mProcessingComplete) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// An interrupt stops the wait; the return value then depends only on what has
				// arrived so far.
				break;
			}
		}

		Log.v(TAG, "sendRequest([command, requestMessage]): END");
		// A message cut short by a bad fragment or a disconnect, or the previous answer, is no response.
		return mU2fBleResponseMessage.isComplete() && mU2fBleResponseMessage.getMessage() != previousMessage
				? mU2fBleResponseMessage.getMessage() : null;
	}

	/**
	 * Runs either from sendRequest() or from onDescriptorWrite. Fragments are sized from
	 * mControlPointLengthValue, so on a new connection the length must be read before this runs.
	 */
	private void startSendingRequest() {
		mSendStartTime = System.currentTimeMillis();

		// Create U2F request message packet fragments for sending to the U2F
		// Authenticator.
		mRequestFragmentQueue = U2fBle.createMessageFragments(mCommand, mRequestMessage, mControlPointLengthValue);

		writeNextFragment();
	}

	/**
	 * Retrieves the next fragment from the command message fragment queue and
	 * writes it.
	 */
	private void writeNextFragment() {
		// Each call writes one fragment; the next call comes from onCharacteristicWrite once the
		// device confirms, which keeps one write outstanding at a time. An empty queue writes
		// nothing and is only cleared, which ends the send.
		if (mRequestFragmentQueue != null) {
			if (!mRequestFragmentQueue.isEmpty()) {
				byte[] fragment = mRequestFragmentQueue.remove();

				Log.d(TAG, "> " + packetDump("> ", fragment));

				mU2fControlPoint.setValue(fragment);
				mBluetoothGatt.writeCharacteristic(mU2fControlPoint);
			} else {
				Log.d(TAG, "Finished sending request message. [" + (System.currentTimeMillis() - mSendStartTime)
						+ "ms]\n");
				mRequestFragmentQueue = null;
			}
		}
	}

	/**
	 * Implements callback methods for GATT events that the app cares about.
	 * For example, connection change and services discovered.
	 */
	private final BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Log.v(TAG, "onConnectionStateChange([gatt, status:" + status + ", newState:" + newState + "]): START");

			if (newState == BluetoothProfile.STATE_CONNECTED) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					// Stops a repeated connected event from starting a second service discovery.
					if (mConnectionState != STATE_CONNECTED) {
						Log.i(TAG,
								"onConnectionStateChange: Connected to GATT server: "
										+ mBluetoothGatt.getDevice().getName());
						mConnectionState = STATE_CONNECTED;

						// Attempts to discover services one second after a
						// successful connection.
						final Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								timer.cancel(); // runs once: its thread ends after this run
								Log.v(TAG, "onConnectionStateChange([gatt, status, newState]): calling mBluetoothGatt.discoverServices()");
								// Runs on the timer's own thread; a false return only means the
								// discovery was not started, and nothing here retries it.
								boolean result = mBluetoothGatt.discoverServices();
								if (!result) {
									Log.d(TAG, "onConnectionStateChange: mBluetoothGatt.discoverServices(): FAILED");
								}
							}
						}, 1000);
					}
				} else {
					Log.w(TAG, String.format("onConnectionStateChange: state: 0x%1$04X status: 0x%2$04X (%2$d)",
							newState, status));

					// A closed GATT object cannot connect again, so the retry connects with a new one.
					if (status == GATT_ERROR) {
						mBluetoothGatt.close();
						connectToGattServer();
					}
				}

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Any disconnect frees the waiting sendRequest() and closes this GATT object;
				// because the state is now disconnected, the next request connects with a new one.
				mConnectionState = STATE_DISCONNECTED;
				Log.i(TAG, "onConnectionStateChange: Disconnected from GATT server.");

				if (status == GATT_CONN_TERMINATE_PEER_USER) {
					Log.d(TAG, "onConnectionStateChange: Connection closed by U2F Authenticator.");
				}

				mProcessingComplete = true;
				mBluetoothGatt.close();
			}

			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, String.format("onConnectionStateChange: state: 0x%1$04X status: 0x%2$04X (%2$d)", newState,
						status));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Log.v(TAG, "onServicesDiscovered([gatt, status: " + status + "]): START");

			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.d(TAG, "onServicesDiscovered: Services discovered for: " + mBluetoothGatt.getDevice().getName());

				U2fBle.dumpGattServices(mBluetoothGatt.getServices());
				BluetoothGattService u2fService = mBluetoothGatt
						.getService(U2fBle.SERVICE_U2F_AUTHENTICATOR_UUID);

				// Without the U2F service no handle is set and no further setup step is started
				// here.
				if (u2fService != null) {
					mU2fControlPoint = u2fService
							.getCharacteristic(U2fBle.CHARACTERISTIC_U2F_CONTROL_POINT_UUID);
					mU2fStatus = u2fService
							.getCharacteristic(U2fBle.CHARACTERISTIC_U2F_STATUS_UUID);
					mU2fStatusDescriptor = mU2fStatus
							.getDescriptor(U2fBle.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
					mU2fControlPointLength = u2fService
							.getCharacteristic(U2fBle.CHARACTERISTIC_U2F_CONTROL_POINT_LENGTH_UUID);
					mU2fServiceRevision = u2fService
							.getCharacteristic(U2fBle.CHARACTERISTIC_U2F_SERVICE_REVISION_UUID);
					mU2fServiceRevisionBitfield = u2fService
							.getCharacteristic(U2fBle.CHARACTERISTIC_U2F_SERVICE_REVISION_BITFIELD_UUID);

					if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP)) {
						// Request a larger MTU first; the control point length
						// is read once the MTU has changed.
						mBluetoothGatt.requestMtu(U2fBle.MAX_ATT_MTU);
					} else {
						Log.d(TAG,
								"onServicesDiscovered: Reading control point length characteristic for: "
										+ mBluetoothGatt.getDevice().getName());

						boolean result = mBluetoothGatt.readCharacteristic(mU2fControlPointLength);
						if (!result) {
							Log.d(TAG, "onServicesDiscovered: mBluetoothGatt.readCharacteristic(mU2fControlPointLength): FAILED");
						}
					}
				} else {
					Log.d(TAG, "onServicesDiscovered: U2F Service NOT FOUND! Trying again.");
				}
			} else {
				Log.w(TAG, String.format("onServicesDiscovered: status: 0x%1$04X (%1$d)", status));
			}
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public void onMtuChanged(android.bluetooth.BluetoothGatt gatt, int mtu, int status) {
			Log.v(TAG, "onMtuChanged([gatt, mtu:" + mtu + ", status:" + status + "]): START");
			// The length is read whether or not the MTU request succeeded, so setup also continues
			// at the default MTU.
			if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP)) {
				Log.d(TAG, "onMtuChanged: calling :mBluetoothGatt.readCharacteristic(mU2fControlPointLength)");
				boolean result = mBluetoothGatt.readCharacteristic(mU2fControlPointLength);
				if (!result) {
					Log.d(TAG, "onServicesDiscovered: mBluetoothGatt.readCharacteristic(mU2fControlPointLength): FAILED");
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				UUID characteristicUuid = characteristic.getUuid();

				// Only the control point length read drives setup; reads of any other
				// characteristic are ignored.
				if (characteristicUuid.equals(U2fBle.CHARACTERISTIC_U2F_CONTROL_POINT_LENGTH_UUID)) {
					Log.v(TAG, "onCharacteristicRead([gatt, characteristic, status]): mU2fControlPointLength");

					byte[] valueData = mU2fControlPointLength.getValue();
					// The masks undo Java's sign extension. Bytes 0x02 0x00 give (2 << 8) & 0xFF00
					// = 512 | 0 = 512, and a low byte of 0x9B adds 155 rather than -101. At least
					// two bytes are expected.
					if (valueData != null) {
						// Big-endian 16-bit length.
						mControlPointLengthValue = ((valueData[0] << 8) & 0xFF00) | (valueData[1] & 0xFF);
						Log.d(TAG, "onCharacteristicRead: Control point length: " + mControlPointLengthValue);

						// 20 matches the payload of the default 23-byte ATT MTU minus its 3-byte
						// header. Outside 20–512, notifications are not enabled and no request is
						// sent; the connection is dropped, which ends the wait in sendRequest().
						if (mControlPointLengthValue >= U2fBle.MIN_CONTROL_POINT_LENGTH && mControlPointLengthValue <= U2fBle.MAX_CONTROL_POINT_LENGTH) {
							enableU2fStatusNotifications();
						} else {
							Log.e(TAG, "onCharacteristicRead: INVALID U2fControlPointLength");
							mControlPointLengthValue = -1;
							mBluetoothGatt.disconnect();
						}
					} else {
						Log.d(TAG, "onCharacteristicRead: " + "Error reading control point length characteristic.\n");

						// A read with no value ends setup through close() rather than through a
						// direct disconnect.
						close();
					}
				}
			} else {
				Log.w(TAG, String.format("onCharacteristicRead: status: 0x%1$04X (%1$d)", status));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				// Only control point writes advance the queue; after a failed write nothing
				// further is sent.
				if (characteristic.equals(mU2fControlPoint)) {
					writeNextFragment();
				}
			} else {
				Log.w(TAG, String.format("onCharacteristicWrite: status: 0x%1$04X (%1$d)", status));
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			UUID characteristicUuid = characteristic.getUuid();

			// Each notification carries one response fragment; changes to other characteristics
			// are ignored.
			if (characteristicUuid.equals(U2fBle.CHARACTERISTIC_U2F_STATUS_UUID)) {
				byte[] packet = characteristic.getValue();

				Log.d(TAG, "< " + packetDump("", packet));

				try {
					mU2fBleResponseMessage.processMessageFragment(packet);

					// A partial message leaves the flag false, so sendRequest() keeps polling.
					if (mU2fBleResponseMessage.isComplete()) {
						Log.d(TAG, "onCharacteristicChanged: Finished receiving response message. ["
								+ mU2fBleResponseMessage.getProcessingDuration() + "ms]\n");
						mProcessingComplete = true;
					}
				} catch (U2fBleException e) {
					// A fragment that does not fit ends the request without a response.
					mProcessingComplete = true;
				}
			}
		}

		@Override
		public void onDescriptorWrite(final android.bluetooth.BluetoothGatt gatt,
				final android.bluetooth.BluetoothGattDescriptor descriptor, final int status) {
			Log.v(TAG, "onDescriptorWrite([gatt, descriptor, status: " + status + "]): START");
			if (status == BluetoothGatt.GATT_SUCCESS) {
				UUID descriptorUuid = descriptor.getUuid();
				UUID characteristicUuid = descriptor.getCharacteristic().getUuid();

				if (characteristicUuid.equals(U2fBle.CHARACTERISTIC_U2F_STATUS_UUID)
						&& descriptorUuid.equals(U2fBle.DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID)) {
					Log.d(TAG,
							"onDescriptorWrite: descriptor value: "
									+ LogUtil.hexDump("descriptor value: ", descriptor.getValue()));

					// Only the enable write starts sending; the disable write made by close() also
					// arrives here and must not send a request.
					if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
						Log.d(TAG, "onDescriptorWrite: Started sending request message.\n");
						startSendingRequest();
					}
				}
			} else {
				Log.w(TAG, String.format("onCharacteristicWrite: status: 0x%1$04X (%1$d)", status));
			}
		}
	};

	/**
	 * Formats one packet as hex on a single line for logging. After the type label the first byte
	 * stands alone, and in an initialization packet the next two bytes are grouped before the
	 * rest, so bytes AA 00 05 11 print as "init: AA 0005 11". The packet must hold at least one
	 * byte.
	 */
	public static String packetDump(final String title, final byte[] packet) {
		StringBuilder sb = new StringBuilder();
		// The high bit of the first byte marks an initialization packet.
		boolean isInit = (packet[0] & U2fBle.TYPE_INIT) != 0x00;
		sb.append(isInit ? "init: " : "cont: ");

		for (int i = 0; i < packet.length; i++) {
			if (i == 1) {
				sb.append(" ");
			} else if (isInit && i == 3) {
				sb.append(" ");
			}
			sb.append(String.format("%02X", packet[i]));
		}
		sb.append("\n");
		return sb.toString();
	}

	@Override
	public String toString() {
		// Falls back to the hardware address when the device reports no name or an empty one.
		return (mBluetoothDevice.getName() == null || mBluetoothDevice.getName().isEmpty()) ? mBluetoothDevice
				.getAddress() : mBluetoothDevice.getName();
	}

	/**
	 * Reflects only what setBonded() last stored; this class never updates it from the system.
	 */
	public boolean isBonded() {
		return mBonded;
	}

	public void setBonded(boolean bonded) {
		this.mBonded = bonded;
	}

	@Override
	public void onClick(View v) {
		Log.v(TAG, "onClick([v]): START");

		// createBond() only starts pairing and its result is ignored; nothing here changes mBonded
		// afterwards.
		if (!isBonded()) {
			Log.d(TAG, "onClick: initiating createBond()");
			mBluetoothDevice.createBond();
		}
	}

	/**
	 * True only for a non-null name with this prefix, the same prefix close() checks before
	 * disconnecting.
	 */
	public boolean isWc2Headset() {
		String name = mBluetoothDevice.getName();
		return name != null && name.startsWith("WC2_U2F");
	}
}
