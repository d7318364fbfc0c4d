/*
 * Tracks the U2F HID devices attached to the phone and reports each addition or removal to a
 * Listener. registerReceiver subscribes to attach, detach and permission broadcasts, then scans
 * the devices already connected. Permission is requested for one device at a time:
 * mRequestingPermission marks an open request, and other devices waiting for permission go onto a
 * stack. Each permission broadcast then triggers the request for the next device. The attached
 * list uses U2fHidDevice equality, which compares the wrapped UsbDevice, so a fresh wrapper can
 * find or remove an entry.
 */
package com.evlatia.fido.u2f.client.usb;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class U2fHidDeviceManager {

	private static final String TAG = "U2fUsbDeviceManager";

	/**
	 * The same action string goes into the PendingIntent and the filter, so the system's
	 * permission reply is delivered to mUsbReceiver.
	 */
	private static final String ACTION_USB_PERMISSION = "com.evlatia.USB_PERMISSION";

	public interface Listener {
		void onAttach(U2fHidDevice u2fHidDevice);
		void onDetach(U2fHidDevice u2fHidDevice);
	}

	private final Context mContext;
	private final Listener mListener;
	private final UsbManager mUsbManager;
	private final PendingIntent mPermissionIntent;
	private final IntentFilter mIntentFilter;
	/**
	 * Last in, first out, so the device pushed most recently is asked next; the contains check
	 * prevents duplicates.
	 */
	private final Stack<UsbDevice> mUsbDeviceQueueStack = new Stack<UsbDevice>();
	private final List<U2fHidDevice> mAttachedU2fHidDeviceList = new ArrayList<U2fHidDevice>();
	private boolean mUsbReceiverRegistered = false;
	private boolean mRequestingPermission = false;

	public U2fHidDeviceManager(Context context, Listener listener) {
		Log.v(TAG, "U2fHidDeviceManager([activity, listener]): START");

		this.mContext = context;
		this.mListener = listener;
		this.mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

		mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
				new Intent(ACTION_USB_PERMISSION), 0);

		mIntentFilter = new IntentFilter();
		mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		mIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mIntentFilter.addAction(ACTION_USB_PERMISSION);

		Log.v(TAG, "U2fHidDeviceManager([activity, listener]): END");
	}

	public void registerReceiver() {
		Log.v(TAG, "registerReceiver([]): START");
		// Locks on the receiver object so that register and unregister change the flag and the
		// registration together, and the receiver is registered at most once.
		synchronized (mUsbReceiver) {
			if (!mUsbReceiverRegistered) {
				this.mUsbReceiverRegistered = true;
				mContext.registerReceiver(mUsbReceiver, mIntentFilter);
				// The scan runs after registration, so broadcasts for devices attached from this
				// point on are not missed.
				addAlreadyConnectedDevices();
			}
		}
	}
	public void unregisterReceiver() {
		Log.v(TAG, "unregisterReceiver([]): START");
		synchronized (mUsbReceiver) {
			if (mUsbReceiverRegistered) {
				this.mUsbReceiverRegistered = false;
				mContext.unregisterReceiver(mUsbReceiver);
				// The answer to an outstanding request is no longer received, so a later register
				// asks again.
				mRequestingPermission = false;
			}
		}
	}

	private void addAlreadyConnectedDevices() {
		Log.v(TAG, "addAlreadyConnectedDevices([]): START");
		boolean displayedNotice = false;

		// Because the list is cleared first, a rescan calls onAttach again for every permitted
		// device, including ones that were reported before.
		mAttachedU2fHidDeviceList.clear();

		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		for (UsbDevice usbDevice : deviceList.values()) {
			Log.d(TAG, "addAlreadyConnectedDevices: usbDevice.getDeviceName(): " + usbDevice.getDeviceName());
			if (usbDevice.getInterfaceCount() == 0) {
					Log.d(TAG, "addAlreadyConnectedDevices: usbDevice.getDeviceName(): has ZERO interfaces: " + usbDevice.getDeviceName());

				if (usbDevice.getDeviceClass() == 0 && (!displayedNotice)) {
					displayedNotice = true;
				}

			} else {
				// USB devices that are not U2F HID devices are ignored
				if (U2fHidDevice.isU2fHidDevice(usbDevice)) {
					Log.d(TAG, "addAlreadyConnectedDevices: usbDevice.getDeviceName(): is U2F HID: " + usbDevice.getDeviceName());
					if (mUsbManager.hasPermission(usbDevice)) {
						Log.d(TAG, "addAlreadyConnectedDevices: usbDevice.getDeviceName(): is U2F HID: has permission: " + usbDevice.getDeviceName());
						addAttachedUsbDevice(usbDevice);
					} else {
						Log.d(TAG, "addAlreadyConnectedDevices: usbDevice.getDeviceName(): is U2F HID: needs permission: " + usbDevice.getDeviceName());
						// While a request is open, the device waits on the stack; its turn comes
						// in usbPermission.
						if (mRequestingPermission) {
							if (!mUsbDeviceQueueStack.contains(usbDevice)) {
								mUsbDeviceQueueStack.push(usbDevice);
							}
						} else {
							requestUsbDevicePermission(usbDevice);
						}
					}
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void addAttachedUsbDevice(UsbDevice usbDevice) {
		Log.v(TAG, "addAttachedUsbDevice([usbDevice]): START");

		// This check is needed because usbDeviceAttached calls this method for any device that
		// already has permission.
		if (U2fHidDevice.isU2fHidDevice(usbDevice)) {
			U2fHidDevice u2fHidDevice = new U2fHidDevice(mUsbManager, usbDevice);
			boolean added = false;
			synchronized (mAttachedU2fHidDeviceList) {
				if (!mAttachedU2fHidDeviceList.contains(u2fHidDevice)) {
					added = true;
					mAttachedU2fHidDeviceList.add(u2fHidDevice);
				}
			}
			// The listener is called outside the lock.
			if (added) {
				mListener.onAttach(u2fHidDevice);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void removeAttachedUsbDevice(UsbDevice usbDevice) {
		Log.v(TAG, "removeAttachedUsbDevice([usbDevice]): START");

		// This wrapper only serves as an equality key to find the stored entry.
		U2fHidDevice u2fHidDevice = new U2fHidDevice(mUsbManager, usbDevice);
		synchronized (mAttachedU2fHidDeviceList) {
			if (mAttachedU2fHidDeviceList.remove(u2fHidDevice)) {
				mListener.onDetach(u2fHidDevice);
			}
		}
	}

	private void requestUsbDevicePermission(final UsbDevice device) {
		Log.v(TAG, "requestUsbDevicePermission([device]): START");
		// The flag is set before the thread starts, so devices arriving in the meantime are queued
		// instead of getting their own request.
		mRequestingPermission = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The result comes back as an ACTION_USB_PERMISSION broadcast, which is handled by
				// usbPermission.
				mUsbManager.requestPermission(device, mPermissionIntent);
			}
		}).start();
	}

	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				usbDeviceAttached(intent);
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				usbDeviceDetached(intent);
			} else if (ACTION_USB_PERMISSION.equals(action)) {
				usbPermission(intent);
			}
		}

		private void usbDeviceAttached(Intent intent) {
			Log.v(TAG, "usbDeviceAttached([intent]): START");
			// Permission is requested only for a U2F HID device; a device with permission is
			// checked in addAttachedUsbDevice.
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (mUsbManager.hasPermission(usbDevice)) {
				addAttachedUsbDevice(usbDevice);
			} else if (U2fHidDevice.isU2fHidDevice(usbDevice)) {
				if (mRequestingPermission) {
					if (!mUsbDeviceQueueStack.contains(usbDevice)) {
						mUsbDeviceQueueStack.push(usbDevice);
					}
				} else {
					requestUsbDevicePermission(usbDevice);
				}
			}
		}

		private void usbDeviceDetached(Intent intent) {
			Log.v(TAG, "usbDeviceDetached([intent]): START");
			UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			removeAttachedUsbDevice(usbDevice);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private void usbPermission(Intent intent) {
			Log.v(TAG, "usbPermission([intent]): START");
				UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				boolean result = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED,
					false);
				// A denied or missing device is not added, but the queue still moves on below.
				if (result && usbDevice != null) {
					addAttachedUsbDevice(usbDevice);
				}
				// When the stack is empty, new devices may request permission directly again.
				if (mUsbDeviceQueueStack.isEmpty()) {
					mRequestingPermission = false;
				} else {
					requestUsbDevicePermission(mUsbDeviceQueueStack.pop());
				}
		}
	};
}
