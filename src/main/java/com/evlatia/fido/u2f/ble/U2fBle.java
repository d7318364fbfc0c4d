/*
 * Gathers the UUIDs, message-type bytes and size limits for a U2F authenticator over Bluetooth LE,
 * plus stateless static helpers. The helpers get the Bluetooth manager and adapter, split an
 * outgoing message into control-point fragments, and log a device's GATT tree. The fragment
 * framing built here is the one U2fBleMessage parses and U2fBleUtil prints. An initialization
 * fragment carries the command byte, a two-byte big-endian length and the first data bytes. Each
 * continuation fragment carries a one-byte sequence number and then more data.
 */
package com.evlatia.fido.u2f.ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

public class U2fBle {

    private static final String TAG = "U2fBle";

    // Bluetooth global shared state values and types
    public static final int GATT_APP_INVALID_FRAGMENT_SEQUENCE_NUMBER = 0x80;

    public static final int MAX_ATT_MTU = 517;

    public static final int REQUEST_ENABLE_BT = 1;

    public static final int GATT_CONN_TERMINATE_PEER_USER = 0x13;

    public static final UUID SERVICE_GENERIC_ACCESS_UUID = 
            UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");

    public static final UUID CHARACTERISTIC_DEVICE_NAME_UUID =
            UUID.fromString("00002A00-0000-1000-8000-00805F9B34FB");

    public static final UUID CHARACTERISTIC_APPEARANCE_UUID =
            UUID.fromString("00002A01-0000-1000-8000-00805F9B34FB");

    public static final UUID SERVICE_DEVICE_INFORMATION_UUID = 
            UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");

    public static final UUID CHARACTERISTIC_MODEL_NUMBER_STRING_UUID =
            UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");

    public static final UUID CHARACTERISTIC_FIRMWARE_REVISION_STRING_UUID =
            UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");

    public static final UUID CHARACTERISTIC_SOFTWARE_REVISION_STRING_UUID =
            UUID.fromString("00002A28-0000-1000-8000-00805F9B34FB");

    public static final UUID CHARACTERISTIC_MANUFACTURER_NAME_STRING_UUID =
            UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");

    public static final UUID SERVICE_U2F_AUTHENTICATOR_UUID = 
            UUID.fromString("0000FFFD-0000-1000-8000-00805F9B34FB");
    
    public static final UUID CHARACTERISTIC_U2F_CONTROL_POINT_UUID =
            UUID.fromString("F1D0FFF1-DEAA-ECEE-B42F-C9BA7ED623BB");

    public static final UUID CHARACTERISTIC_U2F_STATUS_UUID =
            UUID.fromString("F1D0FFF2-DEAA-ECEE-B42F-C9BA7ED623BB");

    public static final UUID DESCRIPTOR_CLIENT_CHARACTERISTIC_CONFIGURATION_UUID =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    
    public static final UUID CHARACTERISTIC_U2F_CONTROL_POINT_LENGTH_UUID =
            UUID.fromString("F1D0FFF3-DEAA-ECEE-B42F-C9BA7ED623BB");

    /**
     * Shares its UUID with the software revision string characteristic, so a lookup by UUID cannot
     * tell the two apart.
     */
    public static final UUID CHARACTERISTIC_U2F_SERVICE_REVISION_UUID =
            CHARACTERISTIC_SOFTWARE_REVISION_STRING_UUID;
             

    public static final UUID CHARACTERISTIC_U2F_SERVICE_REVISION_BITFIELD_UUID =
            UUID.fromString("F1D0FFF4-DEAA-ECEE-B42F-C9BA7ED623BB");

    public static final UUID DESCRIPTOR_CHARACTERISTIC_PRESENTATION_FORMAT_UUID =
            UUID.fromString("00002904-0000-1000-8000-00805F9B34FB");

    /**
     * Wraps the service UUID in a ParcelUuid, the form that Android's BLE scan filter and
     * advertising APIs accept.
     */
    public static final ParcelUuid U2F_SERVICE_PARCEL_UUID =
            new ParcelUuid(SERVICE_U2F_AUTHENTICATOR_UUID);
    
    // U2F Message Types
    public static final byte U2F_TRANSPORT_ERROR = (byte)0xBF;
    public static final byte U2F_TRANSPORT_MSG = (byte)0x83;
    public static final byte U2F_TRANSPORT_PING = (byte)0x81;

    // U2F Control Point Length Service settings
    public static final int MIN_CONTROL_POINT_LENGTH = 20;  
    /**
     * Upper bound on the control point length; U2fBleMessage's no-argument constructor sizes its
     * prepared-write buffer with it.
     */
    public static final int MAX_CONTROL_POINT_LENGTH = 512;
    
    // U2F U2F Service Bit Filed Values
    public static final byte U2F_SERVICE_DATA_BYTE_0_IS_IN_PAIRING_MODE = (byte)0x80;
    public static final byte U2F_SERVICE_DATA_BYTE_0_REQUIRES_PASSKEY_ENTRY = (byte)0x40;

    // U2F Message Call Back Types
    public static final byte TYPE_INIT = (byte)0x80;
    /**
     * A continuation fragment has a one-byte header holding the sequence number. An initialization
     * fragment has a three-byte header: the command byte plus two length bytes.
     */
    public static final int CONT_PKT_HRD_LEN = 1;
    public static final int INIT_PKT_HRD_LEN = CONT_PKT_HRD_LEN + 2;

    /////////////////////////////////////////////////////////////
    // Helper functions
    /////////////////////////////////////////////////////////////

    public static BluetoothManager getBluetoothManager(Context context) {
        // The cast holds because Context.BLUETOOTH_SERVICE yields a BluetoothManager.
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Returns null both when the device has no adapter and when Bluetooth is off. In either case
     * it launches the system enable prompt, whose result reaches the activity's onActivityResult
     * with REQUEST_ENABLE_BT, so callers must try again after that.
     */
    public static BluetoothAdapter getBluetoothAdapter(Activity activity) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    
        // Ensures Bluetooth is available on the device and is enabled.  If not, will be prompted 
        //  to enable it.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            // An adapter that exists but is switched off is also dropped, so callers only have to
            // handle one null case.
            bluetoothAdapter = null;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        return bluetoothAdapter;
    }

    /**
     * Create a list of message fragments to write to the control point characteristic. The 
     * value of the length parameter should be requested from the value of the U2F Control Point 
     * Length characteristic. If this characteristic is not available use U2fBle.MIN_CONTROL_POINT_LENGTH 
     * (20) when length parameters are required.
     * 
     * @param command
     * @param message
     * @param length
     * @return {@code Queue<byte[]>}
     */
    public static Queue<byte[]> createMessageFragments(byte command, byte[] message, int length) {

        int messagePos = 0;
        int sequence;
        int fragmentDataLength;
        ByteBuffer fragmentBuf;
        Queue<byte[]> fragmentQueue = new LinkedList<byte[]>();

        // The first fragment holds at most length minus three data bytes; for a 100-byte message
        // and a length of 20 that is 17 bytes. For a non-empty message, length must exceed
        // INIT_PKT_HRD_LEN, or this count goes negative and the put below fails.
        fragmentDataLength = Math.min(message.length, length - INIT_PKT_HRD_LEN);
        // Each array is sized to exactly what it will hold, so a 5-byte message gives an 8-byte
        // fragment and an empty message gives the 3-byte header alone.
        fragmentBuf = ByteBuffer.allocate(Math.min(message.length + INIT_PKT_HRD_LEN, length));
        // Add command byte
        fragmentBuf.put(command);
        // Bytes length of message
        fragmentBuf.put((byte) ((message.length & 0xFF00) >> 8));
        // The length field is two bytes, high byte first, so only the low 16 bits of
        // message.length are written.
        fragmentBuf.put((byte) (message.length & 0x00FF));
        // Skipped for an empty message, which leaves the queue holding only the header fragment.
        if (message.length > 0) {
            fragmentBuf.put(message, messagePos, fragmentDataLength);
        }
        // array() hands over the whole backing array, and it is fully written because its size
        // matched the content.
        fragmentQueue.add(fragmentBuf.array());
        messagePos += fragmentDataLength;

        // Sequence numbers start at 0 for each message, which matches U2fBleMessage expecting 0
        // after an initialization fragment.
        sequence = 0;
        while (messagePos < message.length) {
            // Each continuation carries up to length minus one data bytes. In the 100-byte,
            // length-20 example, the remaining 83 bytes go out as 19, 19, 19, 19 and 7 bytes with
            // sequence numbers 0 to 4.
            fragmentDataLength = Math.min(message.length - messagePos, length - CONT_PKT_HRD_LEN);
            fragmentBuf = ByteBuffer.allocate(
                          Math.min(message.length - messagePos + CONT_PKT_HRD_LEN, length));
            fragmentBuf.put((byte)sequence++);
            fragmentBuf.put(message, messagePos, fragmentDataLength);
            fragmentQueue.add(fragmentBuf.array());
            messagePos += fragmentDataLength;
        }
        
        return fragmentQueue;
    }

    /////////////////////////////////////////////////////////////
    // Debug functions
    /////////////////////////////////////////////////////////////

    public static void dumpGattServices(final List<BluetoothGattService> gattServices) {
        // A null list logs nothing.
        if (gattServices != null) {
            for (BluetoothGattService gattService : gattServices) {
                // Each level logs its UUID next to the name that GattAttribute returns for it:
                // services, then their characteristics, then their descriptors.
                Log.d(TAG, "displayGattServices: svc: " 
                           + gattService.getUuid() + ": " 
                           + GattAttribute.getServiceAttribute(gattService.getUuid()).getName());
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    Log.d(TAG, "displayGattServices: chr:   " 
                               + gattCharacteristic.getUuid() + ": "
                               + GattAttribute.getCharacteristicAttribute(gattCharacteristic
                               .getUuid()).getName());
                    List<BluetoothGattDescriptor> gattDescriptors = 
                            gattCharacteristic.getDescriptors();
                    for (BluetoothGattDescriptor gattDescriptor : gattDescriptors) {
                        Log.d(TAG, "displayGattServices: des:     " 
                                   + gattDescriptor.getUuid() + ": "
                                   + GattAttribute.getDescriptorAttribute(gattDescriptor
                                   .getUuid()).getName());
                    }
                }
            }
        }
    }
}
