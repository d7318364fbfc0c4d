/*
 * Callbacks for loading the QR scanner and OTA provisioning fragments into an activity.
 */
package com.evlatia.authenticator.common.activity;

public interface FragmentBasedActivity {
    void loadOtaProvisionFragmentClass();
    void loadQrCodeFragmentClass();
}
