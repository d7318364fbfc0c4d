/*
 * Exercises the client with a simulated U2FHID key on a USB host port: a full register and sign,
 * then registration-state checks with known and unknown key handles, then which attached devices
 * lead to a USB permission request. ShadowUsbPermissionDialog keeps a static ASKED list that
 * records, in order, each device the client asked permission for. Each test starts a client with a
 * register request, attaches devices, and then waits for or inspects that list.
 */
package com.evlatia.fido.u2f.client.usb;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitText;
import static com.evlatia.fido.u2f.client.FidoClientCaller.encode;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerThenSign;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.signRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;
import static com.evlatia.fido.u2f.client.FidoClientCaller.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.key.RegistrationResponse;
import com.evlatia.standin.fido.UsbU2fHidKey;
import com.evlatia.standin.fido.UsbU2fHidKey.ShadowUsbPermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

/** A U2FHID security key plugged into the phone's USB host port; the client finds it on start. */
@RunWith(RobolectricTestRunner.class)
public class UsbKeyTest {

    @Before
    public void noPermissionAskedYet() {
        // ASKED is static and outlives a single test, so it is emptied before each one; otherwise
        // requests from earlier tests would break the exact-list asserts.
        ShadowUsbPermissionDialog.ASKED.clear();
    }

    @Test
    public void registersThenSignsAndKnowsItsHandles() throws Exception {
        setFeature(PackageManager.FEATURE_USB_HOST);
        new UsbU2fHidKey("U2F USB Key").plugIn();
        // The user action is a no-op because nothing has to be tapped for the USB key. The
        // returned registration supplies the key handle used below.
        RegistrationResponse registration = registerThenSign("usb", client -> { });

        // Registering again with the handle just made must show the already-registered message.
        // Signing with 64 zero bytes as the handle, which this key never issued, must show the
        // not-registered message.
        awaitText(start(intent(registerRequest(encode(registration.getKeyHandle())))), R.string.u2f_already_registered);
        awaitText(start(intent(signRequest(encode(new byte[64])))), R.string.u2f_authentication_security_key_not_registered);
    }

    /** A USB stick attached first is not asked for; the key attached next gets the permission dialog. */
    @Test
    public void onlyAKeyIsAskedForPermission() {
        setFeature(PackageManager.FEATURE_USB_HOST);
        start(intent(registerRequest()));
        // The mass-storage device with bulk endpoints is attached first, so any request for it
        // would appear at the head of ASKED.
        UsbU2fHidKey.attach(UsbU2fHidKey.device("USB Stick", UsbConstants.USB_CLASS_MASS_STORAGE, UsbConstants.USB_ENDPOINT_XFER_BULK));
        UsbDevice key = new UsbU2fHidKey("U2F USB Key").attach();
        waitUntil(() -> !ShadowUsbPermissionDialog.ASKED.isEmpty());
        // The list holds exactly the key, which shows the stick was skipped.
        assertEquals(Collections.singletonList(key), ShadowUsbPermissionDialog.ASKED);
    }

    /** Interrupt endpoints on an interface of another class than HID are no security key. */
    @Test
    public void vendorInterfaceWithInterruptEndpointsIsNoKey() {
        setFeature(PackageManager.FEATURE_USB_HOST);
        start(intent(registerRequest()));
        UsbU2fHidKey.attach(UsbU2fHidKey.device("Vendor Gadget", UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_ENDPOINT_XFER_INT));
        // A wait helper cannot wait for an event that must not happen, so the looper is idled once
        // and ASKED is checked as still empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), ShadowUsbPermissionDialog.ASKED);
    }

    /** The timeout stops listening while the dialog is up; Retry asks again for the key still without permission. */
    @Test
    public void retryAsksAgainForAKeyWithoutPermission() {
        setFeature(PackageManager.FEATURE_USB_HOST);
        start(intent(registerRequest()));
        UsbDevice key = new UsbU2fHidKey("U2F USB Key").attach();
        waitUntil(() -> !ShadowUsbPermissionDialog.ASKED.isEmpty());
        // 31 seconds of looper time passes the client's listening timeout while the permission
        // request is still unanswered. That brings up the dialog whose positive button is clicked
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> ShadowUsbPermissionDialog.ASKED.size() == 2);
        // The key appears twice, once from the first attach and once from Retry, because
        // permission was never granted.
        assertEquals(Arrays.asList(key, key), ShadowUsbPermissionDialog.ASKED);
    }
}
