package com.evlatia.standin.fido;

import com.evlatia.obfuscate.client.virtual.Attestation;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

/**
 * Stand-in for the native library evlatia (libevlatia.so), whose attestation key and certificate
 * are hidden data that is not decoded here. This Robolectric shadow answers the two native methods
 * of Attestation with a test attestation key of its own (P-256, PKCS#8) and a self-signed
 * certificate for it (DER), made once per run with BouncyCastle.
 */
@Implements(Attestation.class)
public class ShadowAttestation {

	private static byte[] sKey;
	private static byte[] sCertificate;

	private static synchronized void makeTestAttestation() {
		if (sKey != null) {
			return;
		}
		try {
			BouncyCastleProvider provider = new BouncyCastleProvider();
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", provider);
			generator.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair keyPair = generator.generateKeyPair();
			X500Name name = new X500Name("CN=Test U2F attestation (stand-in)");
			long now = System.currentTimeMillis();
			// Self-signed, valid from one day before now for 365 days, with the current
			// millisecond time as serial; it is made once per run, so every call in a run gets the
			// same key and certificate.
			sCertificate = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L),
					new Date(now + 365 * 86400000L), name, keyPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(provider).build(keyPair.getPrivate()))
					.getEncoded();
			sKey = keyPair.getPrivate().getEncoded();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot make the test attestation key", e);
		}
	}

	@Implementation
	protected static byte[] getAttestationKey() {
		makeTestAttestation();
		return sKey.clone();
	}

	@Implementation
	protected static byte[] getAttestationCertificate() {
		makeTestAttestation();
		return sCertificate.clone();
	}
}
