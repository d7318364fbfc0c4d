/*
 * Covers the ways a request screen ends other than a key's answer: the cancel button, the timeout
 * with cancelOnTimeout, and the timeout dialog whose Retry runs the request again. The timeout
 * tests advance the main looper's clock past the request's timeout rather than waiting in real
 * time.
 */
package com.evlatia.fido.u2f.client.activity;

import static com.evlatia.fido.u2f.client.FidoClientCaller.awaitResult;
import static com.evlatia.fido.u2f.client.FidoClientCaller.checkRegistration;
import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.screenTexts;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;
import static com.evlatia.fido.u2f.client.FidoClientCaller.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.U2fClientIntent;
import com.evlatia.standin.fido.UsbU2fHidKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Leaving the request screen: the cancel button, and the timeout with and without cancelOnTimeout. */
@RunWith(RobolectricTestRunner.class)
public class FidoClientActivityTest {

    /**
     * One second past the 30-second timeoutSeconds in registerRequest.
     */
    private static final Duration PAST_TIMEOUT = Duration.ofSeconds(31);

    /** Cancel while a USB key waits for its touch; the touch after it reaches no one. */
    @Test
    public void cancelDuringAKeysWaitAnswersCanceled() throws Exception {
        setFeature(PackageManager.FEATURE_USB_HOST);
        UsbU2fHidKey key = new UsbU2fHidKey("U2F USB Key");
        key.plugIn();
        // The USB key is set to wait for a touch, so the request stays open while cancel is
        // pressed.
        key.waitForTouch();
        ActivityController<FidoClientActivity> client = start(intent(registerRequest()));
        // Waits until the client shows it is processing, which means the request has reached the
        // key.
        waitUntil(() -> screenTexts(client.get()).contains(client.get().getString(R.string.processing)));

        client.get().findViewById(R.id.cancel_u2f_action_button).performClick();
        // Cancel finishes the client at once, without running the looper.
        assertTrue(client.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(client.get()).getResultCode());
        client.pause().stop().destroy();
        // Touches the key after the client is gone; the sleep and the idle let any late answer
        // arrive and run, and the test passes only if nothing throws.
        key.touch();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void timeoutWithCancelOnTimeoutAnswersCanceled() {
        Activity client = start(intent(registerRequest()).putExtra(U2fClientIntent.EXTRA_CANCEL_ON_TIMEOUT, true)).get();
        // Runs the looper 31 s ahead, past the 30 s timeout, and with cancelOnTimeout the client
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(PAST_TIMEOUT);
        assertTrue(client.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(client).getResultCode());
    }

    /** A request without timeoutSeconds waits the client's 60 s; Retry still works after a rotation. */
    @Test
    public void timeoutOffersRetryWhichRunsTheRequestAgain() throws Exception {
        // Removing the field leaves the request with no timeoutSeconds, so the client's default
        // applies.
        ActivityController<FidoClientActivity> client = start(intent(registerRequest().replace("\"timeoutSeconds\":30,", "")));
        // At 59 s no dialog has been shown yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertNull(ShadowDialog.getLatestDialog());
        // Two more seconds bring the clock to 61 s, past the 60 s default; without cancelOnTimeout
        // the client shows a dialog and keeps running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(client.get().isFinishing());
        // recreate destroys and rebuilds the activity as a rotation does; the latest dialog
        // afterwards must be showing.
        client.recreate();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The positive button is Retry.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Chooses the virtual key for the request that is run again.
        client.get().findViewById(R.id.virtual_key_button).performClick();
        checkRegistration(awaitResult(client), "virtual");
    }
}
