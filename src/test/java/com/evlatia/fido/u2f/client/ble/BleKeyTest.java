/*
 * Tests the client's Bluetooth LE path against simulated keys, each with its own address so tests
 * do not share a key. Some tests go through the whole client screen with registerThenSign. Others
 * call U2fBleDevice.sendRequest directly with a VERSION command on a worker thread, where a null
 * answer means the request ended without a reply. bluetoothOn must run before a key is used, since
 * it declares BLE, enables the adapter and grants location.
 */
package com.evlatia.fido.u2f.client.ble;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitResult;
import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitText;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkRegistration;
import static com.evlatia.fido.u2f.client.FidoClientCaller.encode;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerThenSign;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.signRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evlatia.fido.u2f.ble.U2fBle;
import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.activity.FidoClientActivity;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.RegistrationResponse;
import com.evlatia.standin.fido.BleU2fKey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** A paired Bluetooth LE security key in range of the phone. */
@RunWith(RobolectricTestRunner.class)
public class BleKeyTest {

    @Test
    public void registersThenSignsOverGatt() throws Exception {
        // The same register then sign flow, with a key that uses the headset name and a different
        // address.
        registerThenSignWith(new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:01"));
    }

    /** A WC2 headset is asked with check-only probes first; its sign answer is built the same way. */
    @Test
    public void headsetRegistersThenSigns() throws Exception {
        registerThenSignWith(new BleU2fKey("WC2_U2F Headset", "F1:D0:00:00:00:02"));
    }

    /** The key sends a keep-alive before each answer; the requests after VERSION still wait for theirs. */
    @Test
    public void keyThatSendsKeepAlivesRegistersThenSigns() throws Exception {
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:0A");
        // The key sends a keep-alive before each answer.
        key.sendKeepAlives();
        registerThenSignWith(key);
    }

    /** The headset's signing answer still asks for the user's touch: no sign response, the request failed. */
    @Test
    public void headsetSignWithoutSuccessIsNoSignResponse() throws Exception {
        BleU2fKey key = new BleU2fKey("WC2_U2F Headset", "F1:D0:00:00:00:03");
        // Registers and signs once first, so the key's handle is known.
        RegistrationResponse registration = registerThenSignWith(key);
        // From here on, the key answers that it still needs the user's touch.
        key.waitForTouch();
        // Signs with this one handle and no transports entry; the key starts advertising only
        // after the client has started.
        ActivityController<FidoClientActivity> sign = start(intent(signRequest(encode(registration.getKeyHandle()))));
        key.advertise();
        // The client must show the authentication failed status and keep running; awaitText fails
        // if the client finishes instead.
        awaitText(sign, R.string.u2f_authentication_failed);
    }

    /** Bluetooth is turned on while the timeout dialog waits; Retry scans and finds the key. */
    @Test
    public void retryAfterBluetoothWasTurnedOnFindsTheKey() throws Exception {
        setFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        // Bluetooth is off and scanning is not always available, with the permission granted, so
        // only the adapter's state keeps the first attempt from finding the key.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:04");
        ActivityController<FidoClientActivity> client = start(intent(registerRequest()));
        // 31 s is past the 30 s timeout, so the timeout dialog is up before Bluetooth is turned
        // on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the Retry click posted, then the key advertises for the new scan.
        shadowOf(Looper.getMainLooper()).idle();
        key.advertise();
        checkRegistration(awaitResult(client), "ble");
    }

    /** The advertisement's last length byte claims more bytes than follow it. */
    @Test
    public void advertisementCutShortStillFindsTheKey() throws Exception {
        bluetoothOn();
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:05");
        ActivityController<FidoClientActivity> client = start(intent(registerRequest()));
        // The two bytes are appended as the advertisement's last field, whose length byte claims
        // more bytes than follow it.
        key.advertise((byte) 0x05, (byte) 0xFF);
        checkRegistration(awaitResult(client), "ble");
    }

    /** The first connection reports status 133; the device connects again and gets its answer. */
    @Test
    public void connectionWithStatus133IsMadeAgain() throws Exception {
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:06");
        key.failFirstConnection();
        // The first six bytes of the reply are the version string; the status word follows them.
        assertEquals("U2F_V2", new String(sendVersion("F1:D0:00:00:00:06"), 0, 6));
    }

    @Test
    public void controlPointLengthOutOfRangeEndsTheRequest() throws Exception {
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:07");
        // The key reports a control point length of 10, and the request ends with a null answer.
        key.reportControlPointLength(10);
        assertNull(sendVersion("F1:D0:00:00:00:07"));
    }

    @Test
    public void answerFragmentOutOfOrderEndsTheRequest() throws Exception {
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:08");
        // The key sends the fragments of its answer out of order.
        key.garbleAnswers();
        assertNull(sendVersion("F1:D0:00:00:00:08"));
    }

    /** The key drops the connection instead of answering the second request: no answer, not the first one again. */
    @Test
    public void droppedConnectionGivesNoAnswer() throws Exception {
        BleU2fKey key = new BleU2fKey("U2F BLE Key", "F1:D0:00:00:00:09");
        bluetoothOn();
        U2fBleDevice device = new U2fBleDevice(RuntimeEnvironment.getApplication(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice("F1:D0:00:00:00:09"));
        // The same device object is used for both requests, so the second request runs on the
        // state kept from the first.
        assertEquals("U2F_V2", new String(sendVersion(device), 0, 6));
        key.dropNextRequest();
        // Null shows that the first answer is not handed back again.
        assertNull(sendVersion(device));
    }

    /** VERSION sent to the key's device on a thread of its own, as the request task does; 10 s at most. */
    private static byte[] sendVersion(String address) throws Exception {
        // Each call turns Bluetooth on again, so this helper works without setup.
        bluetoothOn();
        return sendVersion(new U2fBleDevice(RuntimeEnvironment.getApplication(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
    }

    private static byte[] sendVersion(U2fBleDevice device) throws Exception {
        // get with a limit of 10 s throws TimeoutException if no answer comes, so a hanging
        // request fails the test instead of blocking it.
        return Executors.newSingleThreadExecutor().submit(() -> device.sendRequest(U2fBle.U2F_TRANSPORT_MSG, new ApduCommand((byte) 0, (byte) 3, (byte) 0, (byte) 0, null, true).getBytes())).get(10, TimeUnit.SECONDS);
    }

    private static RegistrationResponse registerThenSignWith(BleU2fKey key) throws Exception {
        bluetoothOn();
        // The key starts advertising as each client starts, both for registering and for signing.
        return registerThenSign("ble", client -> key.advertise());
    }

    private static void bluetoothOn() {
        setFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Coarse location is the permission that Android ties to BLE scanning.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }
}
