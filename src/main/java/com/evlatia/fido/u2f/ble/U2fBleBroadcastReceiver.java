/*
 * Fans out Android Bluetooth broadcasts to listeners kept in one static list that every receiver
 * instance shares. Listeners join and leave through the static register and unregister calls.
 * onReceive then filters by device and turns each known action into the matching callback, pulling
 * that action's extras with fallback values.
 */
package com.evlatia.fido.u2f.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands Bluetooth device broadcasts to the registered listeners whose device they concern.
 */
public class U2fBleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so a listener registered once reaches whatever receiver instance the system creates
     * for a broadcast. Copy-on-write lets a listener register or unregister from inside a callback
     * without disturbing the loop, which walks a snapshot. Duplicates are kept: a listener added
     * twice is called twice per broadcast and needs two unregister calls.
     */
    private static final List<U2fBleBroadcastListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void registerListener(U2fBleBroadcastListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * A null listener is ignored.
     */
    public static void unregisterListener(U2fBleBroadcastListener listener) {
        LISTENERS.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();
        for (U2fBleBroadcastListener listener : LISTENERS) {
            // A broadcast without a device extra reaches no listener; otherwise each listener
            // decides through isForBleDevice whether the device is its own.
            if (device == null || !listener.isForBleDevice(device)) {
                continue;
            }
            // Only the actions listed in this chain map to callbacks; any other action leaves the
            // listener uncalled.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                listener.onAclConnected();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                listener.onAclDisconnected();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                listener.onAclDisconnectRequested();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // An absent RSSI extra arrives as Short.MIN_VALUE, and absent bond or connection
                // states below arrive as the ERROR constants, so listeners can tell missing data
                // from a real value.
                listener.onFound(intent.getStringExtra(BluetoothDevice.EXTRA_NAME),
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS),
                        intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE));
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                listener.onParingRequest();
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                listener.onBondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR),
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR));
            } else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action)) {
                listener.onNameChanged(intent.getStringExtra(BluetoothDevice.EXTRA_NAME));
            } else if (BluetoothDevice.ACTION_CLASS_CHANGED.equals(action)) {
                listener.onClassChanged(intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS));
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                listener.onConnectionStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.ERROR),
                        intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.ERROR));
            }
        }
    }
}
