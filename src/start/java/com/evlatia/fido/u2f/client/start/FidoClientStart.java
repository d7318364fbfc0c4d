/*
 * Starts FidoClientActivity as a calling app would, with a JSON register request in an intent
 * extra, on a device whose NFC, Bluetooth LE and USB host features are declared and turned on. All
 * device setup is done before the activity starts. After the main looper idles, the test prints
 * the screen texts through FidoClientCaller and saves a render of the decor view. It then taps the
 * virtual key button and prints the keyType and JSON response extras of the returned intent.
 */
package com.evlatia.fido.u2f.client.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.View;

import com.evlatia.fido.u2f.client.FidoClientCaller;
import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.U2fClientIntent;
import com.evlatia.fido.u2f.client.activity.FidoClientActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.FileOutputStream;

/**
 * README start of the FIDO U2F client: a calling app starts FidoClientActivity for a result with
 * a register request, on a phone with NFC, Bluetooth LE and USB host; the screen's texts are
 * printed and the screen saved to target/fido-client-start.png. Then the user taps the virtual
 * key and the JSON answer the calling app receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FidoClientStart {

    /**
     * Holds one U2F_V2 register request for a single appId with a base64url challenge, a 30-second
     * timeout, requestId 7 and an empty signRequests list.
     */
    static final String SAMPLE_REGISTER_REQUEST = "{\n"
            + "  \"type\": \"u2f_register_request\",\n"
            + "  \"requestId\": 7,\n"
            + "  \"timeoutSeconds\": 30,\n"
            + "  \"registerRequests\": [{\n"
            + "    \"version\": \"U2F_V2\",\n"
            + "    \"challenge\": \"Zmlkby1jbGllbnQtdGVzdC1jaGFsbGVuZ2U\",\n"
            + "    \"appId\": \"https://localhost/AuthServer\"\n"
            + "  }],\n"
            + "  \"signRequests\": []\n"
            + "}";

    @Test
    public void startWithRegisterRequest() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Declared on the shadow package manager, so hasSystemFeature answers true for these
        // features.
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(packageManager).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // NFC hardware must be marked present before getDefaultAdapter returns an adapter that can
        // be enabled.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Scanning for Bluetooth LE devices needs a location permission on Android 6 and later, so
        // it is granted before launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        System.out.println("Request (extra " + U2fClientIntent.EXTRA_FIDO_U2F_JSON_REQUEST + "):\n" + SAMPLE_REGISTER_REQUEST);
        ActivityController<FidoClientActivity> client = FidoClientCaller.start(FidoClientCaller.intent(SAMPLE_REGISTER_REQUEST));
        Activity activity = client.get();
        // Lets work posted during the start run, so the screen is complete before its texts and
        // pixels are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen texts:");
        for (String text : FidoClientCaller.screenTexts(activity)) {
            System.out.println("  " + text);
        }

        View screen = activity.getWindow().getDecorView();
        // The decor view has been sized by layout, so its width and height give a full-screen
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/fido-client-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/fido-client-start.png");

        // The virtual key button answers the request without a physical key; awaitResult then
        // returns the intent delivered back to the caller.
        activity.findViewById(R.id.virtual_key_button).performClick();
        Intent result = FidoClientCaller.awaitResult(client);
        System.out.println("Tapped the virtual key; result RESULT_OK, keyType " + result.getStringExtra(U2fClientIntent.EXTRA_KEY_TYPE)
                + ", " + U2fClientIntent.EXTRA_FIDO_U2F_JSON_RESPONSE + ":\n" + result.getStringExtra(U2fClientIntent.EXTRA_FIDO_U2F_JSON_RESPONSE));
    }
}
