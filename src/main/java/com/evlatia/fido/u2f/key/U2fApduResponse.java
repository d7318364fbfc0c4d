/*
 * Wraps an APDU response and adds checks of its two-byte status word against the U2F status codes
 * kept as constants. Each isStatus method compares getSw() with one constant by content using
 * Arrays.equals, so the result does not depend on which array instance is returned. getBytesBase64
 * gives the full response bytes as URL-safe Base64 without padding or line breaks.
 */
package com.evlatia.fido.u2f.key;

import android.util.Base64;

import java.util.Arrays;

/**
 * A ISO-7816-4 Response Message, with the U2F-specific checks on SW1/SW2
 */
public class U2fApduResponse extends ApduResponse {

    // Register Response Message Success
    public static final byte[] APDU_STATUS_SUCCESS = {(byte) 0x90, (byte) 0x00};
    // Registration/Authenticate Response Message:
    public static final byte[] APDU_STATUS_BAD_KEYHANDLE = {(byte) 0x6A, (byte) 0x80};
    public static final byte[] APDU_STATUS_USER_PRESENCE_REQUIRED = {(byte) 0x69, (byte) 0x85};
    // Error Response Message:
    public static final byte[] APDU_STATUS_WRONG_LENGTH = {(byte) 0x67, (byte) 0x00};

    public U2fApduResponse(byte[] responseBytes) throws U2fApduException {
        super(responseBytes);
    }

    public U2fApduResponse(byte[] payloadData, byte[] sw) {
        super(payloadData, sw);
    }

    public U2fApduResponse(byte[] payloadData, byte sw1, byte sw2) {
        super(payloadData, sw1, sw2);
    }

    /**
     * Returns false when getSw() is null, because Arrays.equals treats null and a non-null array
     * as unequal.
     */
    public boolean isStatusSuccess() {
        return Arrays.equals(getSw(), APDU_STATUS_SUCCESS);
    }

    public boolean isStatusBadKeyHandle() {
        return Arrays.equals(getSw(), APDU_STATUS_BAD_KEYHANDLE);
    }

    public boolean isStatusUserPresenceRequired() {
        return Arrays.equals(getSw(), APDU_STATUS_USER_PRESENCE_REQUIRED);
    }

    public boolean isStatusWrongLength() {
        return Arrays.equals(getSw(), APDU_STATUS_WRONG_LENGTH);
    }

    public String getBytesBase64() {
        return Base64.encodeToString(getBytes(), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
