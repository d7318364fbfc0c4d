/*
 * Tells the shared application base class which XML preference resource belongs to this
 * authenticator app.
 */
package com.evlatia.authenticator.otp.application;

import com.evlatia.authenticator.R;
import com.evlatia.lib.common.app.EvlaTiaAppBase;

public class AuthenticatorApp extends EvlaTiaAppBase {

    @Override
    protected int getPreferenceResourceId() {
        return R.xml.prefs_authenticator;
    }
}
