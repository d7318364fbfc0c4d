/*
 * A U2fException subtype for APDU-level errors, declared by the raw-bytes U2fApduResponse
 * constructor.
 */
package com.evlatia.fido.u2f.key;

import com.evlatia.fido.u2f.U2fException;

/**
 * An apdu U2F error.
 */
public class U2fApduException extends U2fException {
    public U2fApduException(String message) {
        super(message);
    }

    public U2fApduException(String message, Exception inner) {
        super(message, inner);
    }
}
