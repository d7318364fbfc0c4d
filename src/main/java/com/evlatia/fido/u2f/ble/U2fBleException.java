/*
 * Signals a malformed or out-of-order U2F fragment, as thrown by U2fBleMessage; its constructors
 * pass message and cause straight to Exception.
 */
package com.evlatia.fido.u2f.ble;

public class U2fBleException extends Exception {

    public U2fBleException() {
        super();
    }

    /**
     * @param message
     */
    public U2fBleException(String message) {
        super(message);
    }

    /**
     * @param message
     * @param cause
     */
    public U2fBleException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * @param cause
     */
    public U2fBleException(Throwable cause) {
        super(cause);
    }

}
