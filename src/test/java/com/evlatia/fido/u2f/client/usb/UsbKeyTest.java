package com.evlatia.fido.u2f.client.usb;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitText;
import static com.evlatia.fido.u2f.client.FidoClientCaller.encode;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerThenSign;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.signRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;

import android.content.pm.PackageManager;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.key.RegistrationResponse;
import com.evlatia.standin.fido.UsbU2fHidKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A U2FHID security key plugged into the phone's USB host port; the client finds it on start. */
@RunWith(RobolectricTestRunner.class)
public class UsbKeyTest {

    @Test
    public void registersThenSignsAndKnowsItsHandles() throws Exception {
        setFeature(PackageManager.FEATURE_USB_HOST);
        new UsbU2fHidKey("U2F USB Key").plugIn();
        RegistrationResponse registration = registerThenSign("usb", client -> { });

        awaitText(start(intent(registerRequest(encode(registration.getKeyHandle())))), R.string.u2f_already_registered);
        awaitText(start(intent(signRequest(encode(new byte[64])))), R.string.u2f_authentication_security_key_not_registered);
    }
}
