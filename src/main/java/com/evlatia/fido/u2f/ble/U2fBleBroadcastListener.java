/*
 * Holds one Bluetooth device and offers empty callbacks for its connection, discovery, pairing,
 * bonding, name and class events, so a subclass can override only the ones it needs.
 */
package com.evlatia.fido.u2f.ble;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

public class U2fBleBroadcastListener {

    private final BluetoothDevice mBleDevice;

    public U2fBleBroadcastListener(BluetoothDevice bleDevice) {
        mBleDevice = bleDevice;
    }

    /**
     * BluetoothDevice.equals compares hardware addresses, so this matches any object for the same
     * device.
     */
    public boolean isForBleDevice(BluetoothDevice bluetoothDevice) {
        return mBleDevice.equals(bluetoothDevice);
    }

    public void onAclDisconnected() {
    }

    public void onAclDisconnectRequested() {
    }

    public void onAclConnected() {
    }

    public void onFound(String name, BluetoothClass bluetoothClass, short rssi) {
    }

    public void onParingRequest() {
    }

    public void onBondStateChanged(int previousBondState, int newBondState) {
    }

    public void onConnectionStateChanged(int previousConnectionState, int connectionState) {
    }

    public void onNameChanged(String newName) {
    }

    public void onClassChanged(BluetoothClass newBluetoothClass) {
    }

}
