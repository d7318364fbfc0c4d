/*
 * Models a U2F registration response message, either parsed from raw bytes or built from its parts
 * and serialized. Raw bytes can come from a response APDU, which also supplies the status word.
 * Both paths use one layout: a reserved byte 0x05, a 65-byte user public key, a one-byte key
 * handle length, the key handle, a DER X.509 attestation certificate, and a signature that runs to
 * the end. The building constructor writes the bytes in the order the parser reads them, so
 * getRawMessage output can be fed back to the byte[] constructor. Getters return the stored arrays
 * themselves, not copies.
 */
package com.evlatia.fido.u2f.key;

import android.util.Base64;

import com.evlatia.fido.u2f.U2fException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * A response to a Registration Request message
 */
public class RegistrationResponse implements RawMessage {

    public static final byte RESERVED_BYTE_VAL = 0x05;
    public static final int RESERVED_BYTE_LEN = 1;

    public static final int USER_PUBLIC_KEY_LEN = 65;

    /**
     * Only the fixed-size part: 1 reserved byte + 65 key bytes + 1 length byte = 67. The building
     * constructor adds the variable lengths, e.g. 67 + 64 key handle + 300 certificate + 71
     * signature = 502 bytes.
     */
    public static final int MESSAGE_LEN = 1 + USER_PUBLIC_KEY_LEN + 1 // for length of key handle
        + 0 // placeholder for the key handle itself
         // placeholder for dynamic-sized attestation cert
        + 0; // placeholder for dynamic-sized signature

    private byte reservedByte;
    private byte[] userPublicKey;
    /**
     * The key handle length, 0 to 255. keyHandleLengthByte below holds the same value as a signed
     * byte, so a length of 200 is stored there as -56.
     */
    private int keyHandleLength;
    private byte keyHandleLengthByte;
    private byte[] keyHandle;
    private X509Certificate attestationCertificate;
    private byte[] signature;
    /**
     * The SW1/SW2 status word; only the APDU constructor sets it, so it is null for the other two
     * constructors.
     */
    private byte[] status;

    private byte[] rawMessage;

    /**
     * The payload is parsed through the byte[] constructor first, so status is never set if
     * parsing throws.
     */
    public RegistrationResponse(U2fApduResponse registerResponseApdu) throws U2fException {
        this(registerResponseApdu.getPayloadData());
        status = registerResponseApdu.getSw();
    }

    public RegistrationResponse(byte[] rawMessage) throws U2fException {
        this.rawMessage = rawMessage;
        // An empty array is accepted and leaves every parsed field null or zero. A truncated array
        // makes readFully throw EOFException, which is reported as U2fException.
        if (rawMessage.length > 0) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rawMessage));
                reservedByte = in.readByte();
                if (reservedByte != RESERVED_BYTE_VAL) {
                    throw new U2fException(String.format("Incorrect value of reserved byte. Expected: %d. Was: %d", RESERVED_BYTE_VAL, reservedByte));
                }
                userPublicKey = new byte[USER_PUBLIC_KEY_LEN];
                in.readFully(userPublicKey);
                // Read unsigned so that lengths 128 to 255 do not become negative array sizes.
                keyHandleLength = in.readUnsignedByte();
                keyHandleLengthByte = (byte) (keyHandleLength & 0xFF);
                keyHandle = new byte[keyHandleLength];
                in.readFully(keyHandle);
                // The factory reads one certificate and stops at its encoded end, which is where
                // the signature begins.
                attestationCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                // For a stream over a byte array, available() is the count of unread bytes, so the
                // signature takes everything that is left.
                int remainingBytesCount = in.available();
                signature = new byte[remainingBytesCount];
                in.readFully(signature);
            } catch (IOException e) {
                throw new U2fException("Error when parsing raw RegistrationResponse", e);
            } catch (CertificateException e) {
                throw new U2fException("Error when parsing attestation certificate", e);
            }
        }
    }

    /**
     * Checks the key length, the key handle length and the certificate encoding before any field
     * is assigned.
     */
    public RegistrationResponse(byte[] userPublicKey, byte[] keyHandle, X509Certificate attestationCertificate, byte[] signature) throws U2fException {
        if (userPublicKey.length != USER_PUBLIC_KEY_LEN) {
            throw new U2fException("Invalid user public key length.");
        }
        // The length must fit the one-byte length field, so 255 is the largest key handle allowed.
        if (keyHandle.length > 0xff) {
            throw new U2fException("Invalid key handle length. Cannot be larger than 255 bytes");
        }
        byte[] attestationCertificateBytes;
        try {
            attestationCertificateBytes = attestationCertificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new U2fException("Error when encoding attestation certificate.", e);
        }

        this.reservedByte = RESERVED_BYTE_VAL;
        this.userPublicKey = userPublicKey;
        this.keyHandleLength = keyHandle.length;
        this.keyHandleLengthByte = (byte) (keyHandleLength & 0xFF);
        this.keyHandle = keyHandle;
        this.attestationCertificate = attestationCertificate;
        this.signature = signature;
        // The array size is exact, so the chained puts fill it completely.
        rawMessage = new byte[MESSAGE_LEN + keyHandle.length + attestationCertificateBytes.length + signature.length];
        ByteBuffer.wrap(rawMessage).put(reservedByte).put(this.userPublicKey).put(keyHandleLengthByte).put(this.keyHandle).put(attestationCertificateBytes).put(this.signature);
    }

    public byte getReservedByte() {
        return reservedByte;
    }

    public byte[] getUserPublicKey() {
        return userPublicKey;
    }

    public int getKeyHandleLength() {
        return keyHandleLength;
    }

    public byte getKeyHandleLengthByte() {
        return keyHandleLengthByte;
    }

    public byte[] getKeyHandle() {
        return keyHandle;
    }

    public X509Certificate getAttestationCertificate() {
        return attestationCertificate;
    }

    public byte[] getSignature() {
        return signature;
    }

    public byte[] getStatus() {
        return status;
    }

    @Override
    public byte[] getRawMessage() {
        return rawMessage;
    }

    @Override
    public String toString() {
        return "RegistrationResponse{" +
                "\nreservedByte=" + reservedByte +
                ",\nuserPublicKey=" + Arrays.toString(userPublicKey) +
                ",\nkeyHandleLength=" + keyHandleLength +
                ",\nkeyHandleLengthByte=" + keyHandleLengthByte +
                ",\nkeyHandle=" + Arrays.toString(keyHandle) +
                ",\nkeyHandle=" + (keyHandle == null ? null : Base64.encodeToString(keyHandle, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)) +
                ",\nattestationCertificate=" + attestationCertificate +
                ",\nsignature=" + Arrays.toString(signature) +
                ",\nstatus=" + Arrays.toString(status) +
                ",\nrawMessage=" + Arrays.toString(rawMessage) +
                "\n}";
    }
}
