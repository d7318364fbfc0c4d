/*
 * Gives the encoded bytes of a request or response message.
 */
package com.evlatia.fido.u2f.key;

/**
 * Interface described a method to get the raw message
 */
public interface RawMessage {

    public byte[] getRawMessage();
}
