/*
 * Runs U2fRequestTask outside the request screen, with a plain Activity as context and a null
 * security key row, and checks that a virtual-key registration still comes back through the
 * callback.
 */
package com.evlatia.fido.u2f.client.activity;

import static com.evlatia.fido.u2f.client.FidoClientCaller.checkRegistration;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.evlatia.fido.u2f.client.Request;
import com.evlatia.fido.u2f.client.virtual.U2fVirtualDeviceTransport;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

/** The request task on its own: a key without a row on screen (the task allows a null key). */
@RunWith(RobolectricTestRunner.class)
public class U2fRequestTaskTest {

    @Test
    public void registersWithoutASecurityKeyRow() throws Exception {
        // A plain Activity only gives the transport a context; no client screen exists.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Intent> result = new AtomicReference<>();
        // The second argument is the security key row, passed as null; the callback ignores the
        // result code and keeps the intent.
        new U2fRequestTask(new U2fVirtualDeviceTransport(activity), null, new Gson().fromJson(registerRequest(), Request.class),
                (resultCode, intent) -> result.set(intent)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // waitUntil runs the main looper while polling, so a result delivered through it can
        // arrive.
        waitUntil(() -> result.get() != null);
        checkRegistration(result.get(), "virtual");
    }
}
