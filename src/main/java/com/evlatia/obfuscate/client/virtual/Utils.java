/*
 * Static helpers for the virtual card: a byte-range comparison, and parsers that turn DER
 * certificates and PKCS#8 keys into Java security objects, mapping failures to an ISO status word
 * or to InvalidKeyException.
 */
package com.evlatia.obfuscate.client.virtual;

import com.evlatia.obfuscate.fido.crypto.CryptoUtility;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Key algorithm, curve and parsing helpers of the virtual card.
 */
public class Utils {

	/* EC keys on P-256, whose public key encodes to a 26-byte header and a 65-byte point */
	public static final String ALGO_NAME = "EC";
	public static final String CURVE_NAME = "secp256r1";

	/**
	 * Compares length bytes from each offset and stops at the first difference; a length of 0
	 * gives true, and a range past either array's end throws ArrayIndexOutOfBoundsException.
	 */
	public static boolean compareBytes(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
		for (int i = 0; i < length; i++) {
			if (a[aOffset + i] != b[bOffset + i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Parses a DER certificate; a certificate that does not parse fails the command with 0x6984.
	 */
	public static X509Certificate parseCertificate(byte[] encoded) {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(encoded));
		} catch (CertificateException e) {
			ISOException.throwIt((short) 0x6984);
			// Never reached, since throwIt always throws, but the method must still end in a
			// return.
			return null;
		}
	}

	/**
	 * Parses a PKCS#8 private key.
	 */
	public static PrivateKey parsePrivateKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeyException {
		try {
			return KeyFactory.getInstance(ALGO_NAME, CryptoUtility.BOUNCY_CASTLE_PROVIDER)
					.generatePrivate(new PKCS8EncodedKeySpec(encoded));
		} catch (InvalidKeySpecException e) {
			// A malformed key encoding is rethrown as InvalidKeyException, so callers handle one
			// key error type; NoSuchAlgorithmException passes through unchanged.
			throw new InvalidKeyException(e);
		}
	}
}
