/*
 * Puts one transceive call in front of either a real tag or an in-app object. The constructor
 * picks the mode once from the class name. Afterwards every method checks mIsoDep, and a null
 * mIsoDep means the reflective object is in use, so connect, close and setTimeout do nothing for
 * it.
 */
package com.evlatia.fido.u2f.client.nfc;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.evlatia.fido.u2f.client.U2fTransportException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * ISO-DEP connection to a card: the tag's IsoDep, or a class named by the caller that is built
 * from a Context and answers transceive(byte[]) (the in-app virtual key). The named class needs
 * no connect, close or timeout.
 */
public class IsoDepWrapper {

    private IsoDep mIsoDep = null;
    private Object mVirtualIsoDep = null;
    private Method mVirtualTransceive = null;

    public IsoDepWrapper(Tag tag, String className, Context context) throws U2fTransportException {
        if (IsoDep.class.getName().equals(className)) {
            mIsoDep = IsoDep.get(tag);
            if (mIsoDep == null) {
                throw new U2fTransportException("The tag does not support ISO-DEP.");
            }
        } else {
            try {
                Class<?> isoDepClass = Class.forName(className);
                // The named class must be public, with a public constructor taking a Context and a
                // public transceive(byte[]). A missing class or method surfaces as
                // U2fTransportException with the reflective error as its cause.
                mVirtualIsoDep = isoDepClass.getConstructor(Context.class).newInstance(context);
                mVirtualTransceive = isoDepClass.getMethod("transceive", byte[].class);
            } catch (ReflectiveOperationException e) {
                throw new U2fTransportException("Unable to load " + className, e);
            }
        }
    }

    public byte[] transceive(byte[] data) throws IOException {
        if (mIsoDep != null) {
            return mIsoDep.transceive(data);
        }
        try {
            return (byte[]) mVirtualTransceive.invoke(mVirtualIsoDep, data);
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside the object's transceive, so callers see its own
            // cause inside the IOException.
            throw new IOException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    public void setTimeout(int timeout) {
        if (mIsoDep != null) {
            mIsoDep.setTimeout(timeout);
        }
    }

    public void connect() throws IOException {
        if (mIsoDep != null) {
            mIsoDep.connect();
        }
    }

    public void close() throws IOException {
        if (mIsoDep != null) {
            mIsoDep.close();
        }
    }

    public boolean isExtendedLengthApduSupported() {
        // The in-app object is taken to accept extended-length APDUs.
        return mIsoDep == null || mIsoDep.isExtendedLengthApduSupported();
    }
}
