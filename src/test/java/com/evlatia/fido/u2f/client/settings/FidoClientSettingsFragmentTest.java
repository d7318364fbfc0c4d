/*
 * Launches the client from its home-screen intent and checks that the settings fragment offers
 * switches only for transports the device has, then that turning a switch off changes what the
 * client offers. Device features and a plugged-in USB key are set up first, and the settings
 * activity is driven through Robolectric. The USB switch is clicked through the list view, and the
 * stored preferences are read back before a register request is started. The default shared
 * preferences are the state that links the settings screen to the client activity.
 */
package com.evlatia.fido.u2f.client.settings;

import static com.evlatia.fido.u2f.client.FidoClientCaller.intent;
import static com.evlatia.fido.u2f.client.FidoClientCaller.registerRequest;
import static com.evlatia.fido.u2f.client.FidoClientCaller.screenTexts;
import static com.evlatia.fido.u2f.client.FidoClientCaller.setFeature;
import static com.evlatia.fido.u2f.client.FidoClientCaller.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.evlatia.standin.fido.UsbU2fHidKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.time.Duration;
import java.util.List;

/** The client's home-screen entry: the security key type switches, on a phone with NFC and USB host but no Bluetooth LE. */
@RunWith(RobolectricTestRunner.class)
public class FidoClientSettingsFragmentTest {

    @Test
    public void showsTheDevicesTransportsAndTheClientFollowsTheirSwitches() {
        // NFC and USB host are declared but Bluetooth LE is not, which is why the BLE switch is
        // expected to be missing.
        setFeature(PackageManager.FEATURE_NFC);
        setFeature(PackageManager.FEATURE_USB_HOST);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        // The key is plugged in before launch, so its absence from the client's screen later can
        // only come from the switch.
        new UsbU2fHidKey("U2F USB Key").plugIn();

        // The user opens the client from the home screen.
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent must resolve to the settings activity, not to the client activity.
        assertEquals(FidoClientSettingsActivity.class.getName(), launch.getComponent().getClassName());
        Activity host = Robolectric.buildActivity(FidoClientSettingsActivity.class, launch).setup().get();
        // Idling the main looper lets pending work finish before the fragment is looked up under
        // android.R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        FidoClientSettingsFragment settings = (FidoClientSettingsFragment) host.getFragmentManager().findFragmentById(android.R.id.content);

        assertNotNull(settings.findPreference(U2fClientSettings.KEY_USE_VIRTUAL_SECURITY_KEY));
        assertNotNull(settings.findPreference(U2fClientSettings.KEY_USE_NFC_SECURITY_KEY));
        assertNull(settings.findPreference(U2fClientSettings.KEY_USE_BLE_SECURITY_KEY));
        Preference usb = settings.findPreference(U2fClientSettings.KEY_USE_USB_SECURITY_KEY);

        // The user turns USB security keys off.
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the USB preference. performItemClick needs a row view,
        // so the adapter builds one for that position.
        for (int position = 0; position < list.getCount(); position++) {
            if (list.getItemAtPosition(position) == usb) {
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            }
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The fallback of true means these asserts pass only if false was actually stored. The
        // hidden BLE switch's key reads false as well, so false is stored for it on a device
        // without BLE.
        assertFalse(preferences.getBoolean(U2fClientSettings.KEY_USE_USB_SECURITY_KEY, true));
        assertFalse(preferences.getBoolean(U2fClientSettings.KEY_USE_BLE_SECURITY_KEY, true));

        // The client then offers the NFC reader and the virtual key, not the plugged-in USB key.
        Activity client = start(intent(registerRequest())).get();
        // 100 ms of simulated main-looper time gives the client a chance to list the available
        // keys before the screen text is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> texts = screenTexts(client);
        assertTrue(texts.toString(), texts.contains("NFC Reader") && texts.contains("Virtual Security Key"));
        // The attached USB key's label must be absent even though the key is still plugged in.
        assertFalse(texts.toString(), texts.contains("U2F USB Key (Evlatia Test)"));
    }
}
