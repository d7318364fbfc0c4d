package com.evlatia.fido.u2f.client.virtual;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitResult;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkRegistration;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkSignature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.encode;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.signRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.key.RegistrationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app virtual key: the user taps its button. */
@RunWith(RobolectricTestRunner.class)
public class VirtualKeyTest {

    @Test
    public void registersThenSignsWithItsButton() throws Exception {
        Activity register = start(intent(registerRequest())).get();
        register.findViewById(R.id.virtual_key_button).performClick();
        RegistrationResponse registration = checkRegistration(awaitResult(register), "virtual");

        // The registered handle is the second of two; the first belongs to another key.
        Activity sign = start(intent(signRequest(encode(new byte[64]), encode(registration.getKeyHandle())))).get();
        sign.findViewById(R.id.virtual_key_button).performClick();
        Intent result = awaitResult(sign);
        int counter = checkSignature(result, registration, 1);
        assertTrue(counter > 0);
    }
}
