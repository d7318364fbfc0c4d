package com.evlatia.fido.u2f.client.ble;

import static com.evlatia.fido.u2f.client.FidoClientCaller.registerThenSign;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.evlatia.standin.fido.BleU2fKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A paired Bluetooth LE security key in range of the phone. */
@RunWith(RobolectricTestRunner.class)
public class BleKeyTest {

    @Test
    public void registersThenSignsOverGatt() throws Exception {
        registerThenSignWith(new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:01"));
    }

    /** A WC2 headset is asked with check-only probes first; its sign answer is built the same way. */
    @Test
    public void headsetRegistersThenSigns() throws Exception {
        registerThenSignWith(new BleU2fKey("WC2_U2F Headset", "F1:D0:00:00:00:02"));
    }

    private static void registerThenSignWith(BleU2fKey key) throws Exception {
        setFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        registerThenSign("ble", client -> key.advertise());
    }
}
