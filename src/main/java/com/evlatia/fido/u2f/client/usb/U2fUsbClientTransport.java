/*
 * Offers USB HID security keys as a client transport when the phone has USB host support. The
 * constructor creates a U2fHidDeviceManager only in that case. start() clears the key map and
 * registers for attach and detach events, and stop() unregisters them. Each attached key is shown
 * in the key list and gets its own request task over a U2fHidDeviceTransport; detaching a key
 * removes it from the list.
 */
package com.evlatia.fido.u2f.client.usb;

import android.content.pm.PackageManager;
import android.util.Log;

import com.evlatia.fido.u2f.client.U2fClientTransport;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;

import java.util.HashMap;
import java.util.Map;

public class U2fUsbClientTransport extends U2fClientTransport {

	private final static String TAG = "U2fUsbClientTransport";

	// USB HID support plugin
	private U2fHidDeviceManager mU2fHidDeviceManager = null;
	private boolean hidSupported = false;
	private boolean hidEnabled = false;

	/**
	 * Maps each attached device to the list entry made for it, so onDetach can find the entry to
	 * remove; the listener reads and writes it only while holding the map's own lock.
	 */
	final private Map<U2fHidDevice, U2fSecurityKey> mSecurityKeyMap = new HashMap<U2fHidDevice, U2fSecurityKey>();

	/**
	 * Constructor
	 */
	public U2fUsbClientTransport(Callback callback) {
		super(callback);
		Log.v(TAG,  "U2fUsbClientTransport([activity]): START");

	    // Without the USB host feature the manager stays null, and start() and stop() then only
	    // log.
	    if (mCallback.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			hidEnabled = true;
			hidSupported = true;
			mU2fHidDeviceManager = new U2fHidDeviceManager(mCallback.getActivity(), mU2fHidDeviceManagerListener);
		} else {
			hidSupported = false;
		}
	}

	@Override
	public void updateUi() {
		Log.v(TAG,  "updateUi([]): START");
	}

	@Override
	public void start() {
		Log.v(TAG,  "start([]): START");
		// if we have a list of security keys, we may have multiple tasks running
		// need a clean list
        mSecurityKeyMap.clear();

        // register for usb attach/detach events.
		if(mU2fHidDeviceManager != null) {
			mU2fHidDeviceManager.registerReceiver();
		}
	}

	@Override
	public void stop() {
		Log.v(TAG,  "stop([]): START");
		if(mU2fHidDeviceManager != null) {
			mU2fHidDeviceManager.unregisterReceiver();
		}
	}

	/**
	 * Watcher for USB HID security keys being attached and detached
	 */
	private U2fHidDeviceManager.Listener mU2fHidDeviceManagerListener = new U2fHidDeviceManager.Listener(){
		@Override
		public void onAttach(U2fHidDevice u2fHidDevice) {
        	Log.d(TAG,  "onAttach(U2fHidDevice): u2fHidDevice: new U2fRequestTask: " + u2fHidDevice);
			U2fSecurityKey u2fSecurityKey = new U2fSecurityKey("usb", u2fHidDevice.toString(), "Active");
			synchronized(mSecurityKeyMap) {
				mSecurityKeyMap.put(u2fHidDevice, u2fSecurityKey);
			}
			mCallback.addSecurityKeyToList(u2fSecurityKey);

			// A new transport is created per device, so each attached key runs its own request.
			mCallback.startU2fRequestTask(new U2fHidDeviceTransport(u2fHidDevice), u2fSecurityKey);
		}

        @Override
        public void onDetach(U2fHidDevice u2fHidDevice) {
    		Log.v(TAG,  "onDetach([u2fHidDevice]): START");
        	U2fSecurityKey u2fSecurityKey = null;
			synchronized (mSecurityKeyMap) {
				u2fSecurityKey = mSecurityKeyMap.get(u2fHidDevice);
				mSecurityKeyMap.remove(u2fHidDevice);
			}
			// A detach for a device that is not in the map, such as one attached before the last
			// start() cleared it, leaves the list unchanged.
			if(u2fSecurityKey != null) {
				mCallback.removeSecurityKeyFromList(u2fSecurityKey);
			}
        }
	};
}
