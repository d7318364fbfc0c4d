/*
 * Marker interface with no methods that groups the register, sign and error payloads a Response
 * can hold.
 */
package com.evlatia.fido.u2f.client;

import android.support.annotation.Keep;

@Keep
public interface ResponseData
{

}
