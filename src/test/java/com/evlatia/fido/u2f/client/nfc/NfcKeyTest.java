/*
 * Runs a full U2F register-then-sign round over NFC: the device is made to report NFC hardware,
 * the adapter is switched on, and a simulated card tap serves as the user's action while the
 * client waits.
 */
package com.evlatia.fido.u2f.client.nfc;

import static com.evlatia.fido.u2f.client.FidoClientCaller.registerThenSign;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.evlatia.standin.fido.NfcU2fCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

/** An NFC security key tapped on the phone while the client waits. */
@RunWith(RobolectricTestRunner.class)
public class NfcKeyTest {

    @Test
    public void registersThenSignsWithATap() throws Exception {
        // All three settings are made before the client starts: the package feature, the hardware
        // flag, and the enabled adapter state.
        setFeature(PackageManager.FEATURE_NFC);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        NfcU2fCard card = new NfcU2fCard("U2F NFC Card");
        // The lambda is the user's action for the "nfc" transport, and here it taps the card.
        registerThenSign("nfc", client -> card.tap());
    }
}
