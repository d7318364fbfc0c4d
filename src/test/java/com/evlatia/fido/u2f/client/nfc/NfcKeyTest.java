package com.evlatia.fido.u2f.client.nfc;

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

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.evlatia.fido.u2f.client.activity.FidoClientActivity;
import com.evlatia.fido.u2f.key.RegistrationResponse;
import com.evlatia.standin.fido.NfcU2fCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

/** An NFC security key tapped on the phone while the client waits. */
@RunWith(RobolectricTestRunner.class)
public class NfcKeyTest {

    @Test
    public void registersThenSignsWithATap() throws Exception {
        setFeature(PackageManager.FEATURE_NFC);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        NfcU2fCard card = new NfcU2fCard("U2F NFC Card");

        ActivityController<FidoClientActivity> register = start(intent(registerRequest()));
        card.tap();
        RegistrationResponse registration = checkRegistration(awaitResult(register), "nfc");

        ActivityController<FidoClientActivity> sign = start(intent(signRequest(encode(new byte[64]), encode(registration.getKeyHandle()))));
        card.tap();
        checkSignature(awaitResult(sign), registration, 1);
    }
}
