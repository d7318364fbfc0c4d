/*
 * Round-trips the U2F key messages: building a register APDU from a server register request,
 * serialising and re-parsing a registration response, reading status words, ordering sign requests
 * by transport, and verifying authentication signatures. Requests are decoded from JSON with Gson,
 * as a server would send them. Expected bytes are recomputed independently with SHA-256 and
 * java.security, so each message layout is checked field by field.
 */
package com.evlatia.fido.u2f.key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlatia.fido.u2f.client.RegisterRequest;
import com.evlatia.fido.u2f.client.SignRequest;
import com.evlatia.obfuscate.fido.crypto.CryptoUtility;
import com.google.gson.Gson;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The U2F messages that the client sends to a key and reads back from it. */
@RunWith(RobolectricTestRunner.class)
public class U2fKeyMessagesTest {

    /**
     * Serves both as the app id and as the origin expected in the client data.
     */
    private static final String APP_ID = "https://example.com";

    @Test
    public void registerRequestBuildsApduFromClientDataAndAppIdHashes() throws Exception {
        RegisterRequest registerRequest = new Gson().fromJson(
                "{\"version\":\"U2F_V2\",\"challenge\":\"Y2hhbGxlbmdl\",\"appId\":\"" + APP_ID + "\"}", RegisterRequest.class);
        RegistrationRequest request = new RegistrationRequest(registerRequest);

        // The client data JSON is compared as exact text, because its SHA-256 hash is what goes to
        // the key. Any change in field order or naming would change that hash.
        String clientDataJson = new Gson().toJson(request.getClientData());
        assertEquals("{\"typ\":\"navigator.id.finishEnrollment\",\"challenge\":\"Y2hhbGxlbmdl\",\"origin\":\"" + APP_ID + "\"}",
                clientDataJson);
        byte[] raw = request.getRawMessage();
        // The raw register message is 64 bytes: the client data hash in bytes 0 to 31, then the
        // app id hash in bytes 32 to 63.
        assertArrayEquals(CryptoUtility.sha256(clientDataJson), Arrays.copyOfRange(raw, 0, 32));
        assertArrayEquals(CryptoUtility.sha256(APP_ID), Arrays.copyOfRange(raw, 32, 64));

        byte[] apdu = request.getApduCommand(false).getBytes();
        // 70 bytes in all: four header bytes, one length byte, the 64-byte payload, and one
        // trailing byte.
        assertEquals(4 + 1 + 64 + 1, apdu.length);
        // CLA 0, INS 1 for register, P1 and P2 both 0, then Lc 64 for the payload length.
        assertArrayEquals(new byte[]{0x00, 0x01, 0x00, 0x00, 64}, Arrays.copyOf(apdu, 5));
        assertArrayEquals(raw, Arrays.copyOfRange(apdu, 5, 69));
        // Parsing the built bytes must give back the instruction and the payload, so building and
        // parsing agree.
        ApduCommand parsed = new ApduCommand(apdu);
        assertEquals(0x01, parsed.getIns());
        assertArrayEquals(raw, parsed.getPayloadData());
    }

    @Test
    public void registrationResponseParsesBackFromItsRawMessage() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        KeyPair attestation = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Test attestation");
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, BigInteger.ONE, new Date(), new Date(System.currentTimeMillis() + 86400000L), name, attestation.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(attestation.getPrivate())));
        // A 65-byte uncompressed EC point starts with 0x04. The rest can stay zero because only
        // the byte layout is tested here.
        byte[] userPublicKey = new byte[65];
        userPublicKey[0] = 0x04;
        // The handle is 33 bytes, so the parser must use the stored handle length rather than a
        // fixed size.
        byte[] keyHandle = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, (byte) 0xC8};
        // A DER-shaped signature is enough, since nothing is verified in this test.
        byte[] signature = {0x30, 0x03, 0x02, 0x01, 0x01};

        byte[] raw = new RegistrationResponse(userPublicKey, keyHandle, certificate, signature).getRawMessage();
        // The raw bytes are wrapped with the success status, the way a key's reply arrives, before
        // parsing.
        U2fApduResponse apdu = new U2fApduResponse(raw, U2fApduResponse.APDU_STATUS_SUCCESS);
        assertTrue(apdu.isStatusSuccess());
        RegistrationResponse parsed = new RegistrationResponse(apdu);

        assertArrayEquals(userPublicKey, parsed.getUserPublicKey());
        assertArrayEquals(keyHandle, parsed.getKeyHandle());
        // The certificate is compared as an object, so its encoding must round-trip intact.
        assertEquals(certificate, parsed.getAttestationCertificate());
        assertArrayEquals(signature, parsed.getSignature());
    }

    @Test
    public void statusWordsOfKeyReplies() throws Exception {
        // Each reply ends in two status bytes, and the payload is everything before them, so
        // {0x01, 0x90, 0x00} yields the payload {0x01}.
        U2fApduResponse badKeyHandle = new U2fApduResponse(new byte[]{0x6A, (byte) 0x80});
        assertTrue(badKeyHandle.isStatusBadKeyHandle());
        assertFalse(badKeyHandle.isStatusSuccess());
        assertTrue(new U2fApduResponse(new byte[]{0x69, (byte) 0x85}).isStatusUserPresenceRequired());
        assertTrue(new U2fApduResponse(new byte[]{0x67, 0x00}).isStatusWrongLength());
        assertArrayEquals(new byte[]{0x01}, new U2fApduResponse(new byte[]{0x01, (byte) 0x90, 0x00}).getPayloadData());
    }

    @Test
    public void signRequestsForTheTargetTransportComeFirstAndKeepTheirIndex() throws Exception {
        SignRequest usbKey = signRequest("AQID", Collections.singletonList("usb"));
        SignRequest nfcKey = signRequest("BAUG", Collections.singletonList("nfc"));
        // The null entry stays in the list. The nfc request moves ahead of the usb one because nfc
        // is the target transport.
        List<AuthenticationRequest> list = AuthenticationRequest.buildAuthenticateRequestList(
                Arrays.asList(usbKey, null, nfcKey), "nfc");

        assertEquals(3, list.size());
        // Each entry keeps the index it had in the input list: the nfc request was at 2 and the
        // usb one at 0.
        assertEquals(2, list.get(0).getRequestIndex());
        assertArrayEquals(new byte[]{4, 5, 6}, list.get(0).getKeyHandle());
        assertEquals(0, list.get(1).getRequestIndex());
        assertNull(list.get(2));

        // The control byte 0x03 passed here lands in P1.
        byte[] apdu = list.get(0).getApduCommand((byte) 0x03, false).getBytes();
        // INS 2 is authenticate. Lc 68 is the 32-byte challenge hash, the 32-byte app hash, one
        // handle-length byte, and the 3-byte handle.
        assertArrayEquals(new byte[]{0x00, 0x02, 0x03, 0x00, 32 + 32 + 1 + 3}, Arrays.copyOf(apdu, 5));
        // Offset 69 comes after the 5 header bytes and the two 32-byte hashes, where the handle
        // length 3 sits.
        assertEquals(3, apdu[5 + 64]);
    }

    @Test
    public void authenticationSignatureIsValidOnlyOverItsOwnRequestAndCounter() throws Exception {
        KeyPair key = KeyPairGenerator.getInstance("EC").generateKeyPair();
        AuthenticationRequest request = new AuthenticationRequest("Y2hhbGxlbmdl", APP_ID, new byte[]{1, 2, 3});
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(request.getApplicationHash());
        // The signed data, in order: app hash, user-presence byte 1, counter 7 as four big-endian
        // bytes, then challenge hash.
        signer.update(new byte[]{1, 0, 0, 0, 7});
        signer.update(request.getChallengeHash());
        byte[] signature = signer.sign();

        byte[] raw = new AuthenticationResponse((byte) 1, 7, signature).getRawMessage();
        assertTrue(new AuthenticationResponse(raw).isSignatureValid(request, key.getPublic()));
        // Changing only the counter to 8 changes the signed bytes, so the same signature must
        // fail.
        assertFalse(new AuthenticationResponse((byte) 1, 8, signature).isSignatureValid(request, key.getPublic()));
    }

    /**
     * Builds a sign request with a fixed challenge and app id, so that only the handle and
     * transports vary.
     */
    private static SignRequest signRequest(String keyHandle, List<String> transports) {
        SignRequest signRequest = new SignRequest();
        signRequest.setChallenge("Y2hhbGxlbmdl");
        signRequest.setAppId(APP_ID);
        signRequest.setKeyHandle(keyHandle);
        signRequest.setTransports(transports);
        return signRequest;
    }
}
