package com.evlatia.fido.u2f.client.virtual;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitResult;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkRegistration;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkSignature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.encode;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.signRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.activity.FidoClientActivity;
import com.evlatia.fido.u2f.key.RegistrationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The in-app virtual key: the user taps its button. */
@RunWith(RobolectricTestRunner.class)
public class VirtualKeyTest {

    @Test
    public void registersThenSignsWithItsButton() throws Exception {
        ActivityController<FidoClientActivity> register = start(intent(registerRequest()));
        register.get().findViewById(R.id.virtual_key_button).performClick();
        RegistrationResponse registration = checkRegistration(awaitResult(register), "virtual");

        // The registered handle is the second of two; the first belongs to another key.
        ActivityController<FidoClientActivity> sign = start(intent(signRequest(encode(new byte[64]), encode(registration.getKeyHandle()))));
        sign.get().findViewById(R.id.virtual_key_button).performClick();
        checkSignature(awaitResult(sign), registration, 1);
    }
}
