package com.evlatia.fido.u2f.client.activity;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitResult;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkRegistration;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.U2fClientIntent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Leaving the request screen: the cancel button, and the timeout with and without cancelOnTimeout. */
@RunWith(RobolectricTestRunner.class)
public class FidoClientActivityTest {

    private static final Duration PAST_TIMEOUT = Duration.ofSeconds(31);

    @Test
    public void cancelButtonAnswersCanceled() {
        Activity client = start(intent(registerRequest())).get();
        client.findViewById(R.id.cancel_u2f_action_button).performClick();
        assertTrue(client.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(client).getResultCode());
    }

    @Test
    public void timeoutWithCancelOnTimeoutAnswersCanceled() {
        Activity client = start(intent(registerRequest()).putExtra(U2fClientIntent.EXTRA_CANCEL_ON_TIMEOUT, true)).get();
        shadowOf(Looper.getMainLooper()).idleFor(PAST_TIMEOUT);
        assertTrue(client.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(client).getResultCode());
    }

    @Test
    public void timeoutOffersRetryWhichRunsTheRequestAgain() throws Exception {
        ActivityController<FidoClientActivity> client = start(intent(registerRequest()));
        shadowOf(Looper.getMainLooper()).idleFor(PAST_TIMEOUT);
        assertFalse(client.get().isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        client.get().findViewById(R.id.virtual_key_button).performClick();
        checkRegistration(awaitResult(client), "virtual");
    }
}
