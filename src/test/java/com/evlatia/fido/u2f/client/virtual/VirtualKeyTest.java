/*
 * Runs register then sign against the in-app virtual key, where a click on its button is the only
 * user action needed.
 */
package com.evlatia.fido.u2f.client.virtual;

import static com.evlatia.fido.u2f.client.FidoClientCaller.registerThenSign;

import com.evlatia.fido.u2f.client.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app virtual key: the user taps its button. */
@RunWith(RobolectricTestRunner.class)
public class VirtualKeyTest {

    @Test
    public void registersThenSignsWithItsButton() throws Exception {
        // No device feature is set up, since the virtual key needs no hardware.
        registerThenSign("virtual", client -> client.findViewById(R.id.virtual_key_button).performClick());
    }
}
