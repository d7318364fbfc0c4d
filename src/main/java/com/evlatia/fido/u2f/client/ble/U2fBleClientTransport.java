/*
 * Connects Bluetooth LE security keys to the client transport callback. The constructor checks for
 * the BLE system feature and builds a device manager only when it is present. That manager's
 * listener turns each device's not-bonded, bonding, attach and detach events into list entries and
 * request tasks. A map keyed by device holds one security key item per device and is shared by the
 * listener and the lookup helper under the map's own lock. start clears that map and begins
 * scanning, and stop ends scanning.
 */
package com.evlatia.fido.u2f.client.ble;

import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.evlatia.fido.u2f.client.U2fClientTransport;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;

import java.util.HashMap;
import java.util.Map;

/**
 * This is used to support U2F over Bluetooth.
 */
public class U2fBleClientTransport extends U2fClientTransport {

    //
    // ==============================
    // Private constants
    // ==============================
    //
    private static final String TAG = "U2fBleClientTransport";

    //
    // ==============================
    // Private fields
    // ==============================
    //

    private U2fBleDeviceManager mU2fBleDeviceManager = null;
    private boolean mBleSupported = false;
    /**
     * HashMap accepts a null key, so the transport-wide "Bluetooth" status item sits under null
     * beside the per-device items; every access locks on this map.
     */
    private final Map<U2fBleDevice, U2fSecurityKey> mSecurityKeyMap = new HashMap<>();

    //
    // ==============================
    // Public constructors
    // ==============================
    //
    public U2fBleClientTransport(Callback clientTransportCallback) {
        super(clientTransportCallback);

        Log.v(TAG, "U2fBleClientTransport([activity]): START");

        // is bluetooth supported?
        if (this.mCallback.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Only this branch creates the device manager; otherwise it stays null and start and
            // stop do nothing.
            this.mBleSupported = true;

            // create ble device manager
            loadBleDeviceManager();

        } else {
            this.mBleSupported = false;
        }
    }

    //
    // ==============================
    // Overridden methods from U2fClientTransport
    // ==============================
    //

    @Override
    public void updateUi() {
        Log.v(TAG, "updateUi([]): START");

    }

    @Override
    public void start() {
        Log.v(TAG, "start([]): START");

        // Clearing drops every item, including the null-keyed status item, so each device reported
        // after a restart gets a new item from getU2fSecurityKey.
        if (this.mU2fBleDeviceManager != null) {
            // clear map
            this.mSecurityKeyMap.clear();

            // start bluetooth scan
            this.mU2fBleDeviceManager.startScan();
        }
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop([]): START");

        // Scanning stops but the map is kept, so items stay mapped until the next start clears
        // them.
        if (this.mU2fBleDeviceManager != null) {
            this.mU2fBleDeviceManager.stopScan();
        }
    }

    //
    // ==============================
    // Private methods
    // ==============================
    //

    /**
     * Load the bluetooth device manager.
     */
    private void loadBleDeviceManager() {
        Log.v(TAG, "loadBleDeviceManager([]): START");

        // A null device selects the transport-wide item named "Bluetooth", which the manager
        // receives to report its own progress.
        U2fSecurityKey u2FSecurityKey = getU2fSecurityKey(null);

        u2FSecurityKey.setStatus("Initializing Bluetooth Manager.", 0);
        this.mCallback.addSecurityKeyToList(u2FSecurityKey);

        //
        // LOAD U2F BLE DEVICE MANAGER
        //
        this.mU2fBleDeviceManager = new U2fBleDeviceManager(this.mCallback.getActivity(), u2FSecurityKey, new U2fBleDeviceManager.Listener() {
            @Override
            public void onNotBonded(U2fBleDevice u2fBleDevice) {
                Log.v(TAG, "onNotBonded([u2fBleDevice]): START");

                // Repeated events for one device return the same mapped item, so adding it to the
                // list again updates that entry's status rather than creating a new item.
                U2fSecurityKey u2FSecurityKey = getU2fSecurityKey(u2fBleDevice);

                u2FSecurityKey.setStatus("If you would like to use this device, place it in pairing mode then click here to pair the device.", 4);
                U2fBleClientTransport.this.mCallback.addSecurityKeyToList(u2FSecurityKey);
            }

            @Override
            public void onBonding(U2fBleDevice u2fBleDevice) {
                Log.v(TAG, "onBonding([u2fBleDevice]): START");

                U2fSecurityKey u2FSecurityKey = getU2fSecurityKey(u2fBleDevice);

                u2FSecurityKey.setStatus("Pairing for this device is in progress. Please check notifications for pairing request.", 4);
                U2fBleClientTransport.this.mCallback.addSecurityKeyToList(u2FSecurityKey);
            }

            @Override
            public void onAttach(U2fBleDevice u2fBleDevice) {
                Log.d(TAG, "onAttach(U2fBleDevice): u2fBleDevice: new U2fRequestTask: " + u2fBleDevice);

                U2fSecurityKey u2FSecurityKey = getU2fSecurityKey(u2fBleDevice);

                U2fBleDeviceTransport u2FBleDeviceTransport = new U2fBleDeviceTransport(u2fBleDevice);

                // Each attach builds a new device transport, while the request task reuses the
                // item already mapped for that device.
                U2fBleClientTransport.this.mCallback.startU2fRequestTask(u2FBleDeviceTransport, u2FSecurityKey);
                U2fBleClientTransport.this.mCallback.addSecurityKeyToList(u2FSecurityKey);
            }

            @Override
            public void onDetach(U2fBleDevice u2fBleDevice) {
                Log.v(TAG, "onDetach([u2fBleDevice]): START");

                U2fSecurityKey removedSecurityKeyItem;

                // Reading and removing under one lock keeps getU2fSecurityKey from inserting
                // between the two steps; the list entry is removed only if the device was mapped.
                synchronized (U2fBleClientTransport.this.mSecurityKeyMap) {
                    removedSecurityKeyItem = U2fBleClientTransport.this.mSecurityKeyMap.get(u2fBleDevice);
                    U2fBleClientTransport.this.mSecurityKeyMap.remove(u2fBleDevice);
                }


                if (removedSecurityKeyItem != null) {
                    U2fBleClientTransport.this.mCallback.removeSecurityKeyFromList(removedSecurityKeyItem);
                }
            }
        });
    }

    /**
     * Get list item
     *
     * @param u2fBleDevice Bluetooth u2f device.
     * @return list item.
     */
    @NonNull
    private U2fSecurityKey getU2fSecurityKey(U2fBleDevice u2fBleDevice) {
        U2fSecurityKey u2FSecurityKey;
        // Lookup and insert share the lock, so two callbacks for the same device end with one
        // item; for example a null device yields name "Bluetooth", any other uses its toString.
        synchronized (this.mSecurityKeyMap) {
            u2FSecurityKey = this.mSecurityKeyMap.get(u2fBleDevice);
            if (u2FSecurityKey == null) {
                Log.d(TAG, "getU2fSecurityKey: creating new security key item: " + u2fBleDevice);

                String deviceName = (u2fBleDevice == null) ? ("Bluetooth") : (u2fBleDevice.toString());
                u2FSecurityKey = new U2fSecurityKey("ble", deviceName, "Active", u2fBleDevice);
                this.mSecurityKeyMap.put(u2fBleDevice, u2FSecurityKey);
            }
        }
        return u2FSecurityKey;
    }
}
