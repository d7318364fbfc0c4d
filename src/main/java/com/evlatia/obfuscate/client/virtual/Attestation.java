package com.evlatia.obfuscate.client.virtual;

/**
 * Both methods are native, so their library must be loaded before either call.
 */
public class Attestation {

	/* Returns the static attestation key */
	public static native byte[] getAttestationKey();

	/* Returns the static attestation certificate */
	public  static native byte[] getAttestationCertificate();
}
