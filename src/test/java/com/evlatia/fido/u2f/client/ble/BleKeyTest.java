package com.evlatia.fido.u2f.client.ble;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitResult;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkRegistration;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkSignature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.encode;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.signRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.evlatia.fido.u2f.client.activity.FidoClientActivity;
import com.evlatia.fido.u2f.key.RegistrationResponse;
import com.evlatia.standin.fido.BleU2fKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A paired Bluetooth LE security key in range of the phone. */
@RunWith(RobolectricTestRunner.class)
public class BleKeyTest {

    @Test
    public void registersThenSignsOverGatt() throws Exception {
        setFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:01");

        ActivityController<FidoClientActivity> register = start(intent(registerRequest()));
        key.advertise();
        RegistrationResponse registration = checkRegistration(awaitResult(register), "ble");

        ActivityController<FidoClientActivity> sign = start(intent(signRequest(encode(new byte[64]), encode(registration.getKeyHandle()))));
        key.advertise();
        checkSignature(awaitResult(sign), registration, 1);
    }
}
