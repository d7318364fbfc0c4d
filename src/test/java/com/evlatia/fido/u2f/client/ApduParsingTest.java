/*
 * Parses U2F command and response APDUs at the byte level, using the virtual key and the response
 * class, and round-trips a Response through a Parcel.
 */
package com.evlatia.fido.u2f.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.evlatia.client.lib.virtualisodep.VirtualIsoDep;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Command and response APDUs as the virtual key and the transports parse them; a response in a parcel. */
@RunWith(RobolectricTestRunner.class)
public class ApduParsingTest {

    @Test
    public void virtualKeyAnswersAShortCommandWithoutData() throws Exception {
        // Per U2F, INS 0x03 is VERSION; this command has CLA, P1 and P2 all zero and no data.
        byte[] version = new ApduCommand((byte) 0x00, (byte) 0x03, (byte) 0x00, (byte) 0x00, null, false).getBytes();
        // The answer is the ASCII version string followed by the status word 0x9000, which means
        // success.
        assertArrayEquals(new byte[]{'U', '2', 'F', '_', 'V', '2', (byte) 0x90, 0x00},
                new VirtualIsoDep(RuntimeEnvironment.getApplication()).transceive(version));
    }

    @Test
    public void replyWithoutStatusWordIsAnApduError() {
        // A reply of one byte is shorter than the two-byte status word that every response ends
        // with.
        assertThrows(U2fApduException.class, () -> new U2fApduResponse(new byte[]{(byte) 0x90}));
    }

    @Test
    public void responseWithoutDataComesBackWithoutData() {
        Response response = new Response();
        // Only the type is set, so the response data stays unset.
        response.setType(Response.TYPE_U2F_SIGN_RESPONSE);
        Parcel parcel = Parcel.obtain();
        response.writeToParcel(parcel, 0);
        // Rewinds the parcel so that createFromParcel reads from the first byte written, not from
        // the end.
        parcel.setDataPosition(0);
        // A missing payload must come back as null, not as an empty object.
        assertNull(Response.CREATOR.createFromParcel(parcel).getResponseData());
    }
}
