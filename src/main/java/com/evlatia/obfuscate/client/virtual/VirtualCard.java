/*
 * Emulates a U2F authenticator in software. process reads the instruction byte of each APDU and
 * answers select, version and build queries directly, while register and authenticate requests go
 * to processEnrollRequest and processSignRequest, which build their replies in the shared
 * outBuffer before they are sent back. Registration generates a fresh key pair, wraps the private
 * key and application parameter into an encrypted key handle, and signs the result with the
 * attestation key; authentication decrypts that handle and signs with the recovered key. A 32-bit
 * usage counter is kept in a private app file and bumped on every signature. setContext has to run
 * before any register or authenticate call, because the counter file and key handle encryption
 * both go through the stored Context.
 */
package com.evlatia.obfuscate.client.virtual;

import android.content.Context;

import com.evlatia.obfuscate.fido.crypto.CryptoUtility;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.EncodedKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class VirtualCard {
    static {
        System.loadLibrary("evlatia");
    }

    // U2F commands
    private static final byte INS_U2F_REGISTER = 0x01;
    private static final byte INS_U2F_AUTHENTICATE = 0x02;
    private static final byte INS_U2F_VERSION = 0x03;

    /**
     * SELECT is answered with the version string, the same bytes INS_U2F_VERSION returns.
     */
    private static final byte INS_SELECT = (byte) 0xA4;

    private static final byte INS_BUILD = (byte) 0xD1;

    private static final byte INS_U2F_VENDOR_FIRST = (byte) 0xD0;
    private static final byte INS_U2F_VENDOR_LAST = (byte) 0xFF;

    private static final byte[] U2F_VERSION = {'U', '2', 'F', '_', 'V', '2'};
    private static final byte[] BUILD_NUMBER = {'S', 'P', 'B', '0', '1', '.', '0', '0', '3'};

    /**
     * Accepted values of P1 in an authenticate request; any other P1 is answered with 0x6A80
     * before the key handle is read.
     */
    private static final byte FLAG_CHECK_ONLY = 0x07;
    private static final byte FLAG_ENFORCE_USER_PRESENCE = 0x03;

    // GET RESPONSE
    private static final byte INS_GET_RESPONSE = (byte) 0xC0;

    /**
     * Length of an uncompressed EC point; the enroll response and both sets of signed data copy
     * exactly this many bytes of public key.
     */
    private static final int USER_PUBLIC_KEY_SIZE = 65;
    // ALgo
    private static final String SIGNATURE_AGLO = "SHA256withECDSA";

    // BUFFERS
    private byte[] outBuffer = new byte[32767];


    /**
     * The two halves form a 32-bit counter with hiCount as the upper 16 bits; both are signed
     * shorts but are only written out as bit patterns, so passing 0x7FFF does not change the bytes
     * produced.
     */
    private short hiCount = 0;
    private short loCount = 0;
    private static final String COUNT_FILENAME="countFile";

    //Need context to store file
    Context context;

    public VirtualCard() {
    }

    /**
     * Reads the stored counter (zero if the file is absent or unreadable) and writes it straight
     * back, so the file exists before the first authenticate.
     */
    public void setContext(Context cxt) {
        context = cxt;

        readCounters();
        writeCounters();
    }

    /**
     * Increments the persisted counter and writes it big-endian into buf at offs.
     */
    private void getCounter(byte[] buf, int offs) {
        // Re-reading first keeps the in-memory value in step with the file before incrementing.
        readCounters();

        // Carry into the upper half when the lower half wraps: with hiCount 0 and loCount 0xFFFF
        // (-1 as a short), loCount becomes 0, hiCount becomes 1, and the bytes written are 00 01
        // 00 00.
        if (++loCount == 0)
            hiCount++;

        buf[offs++] = (byte) (hiCount >> 8);
        buf[offs++] = (byte) hiCount;
        buf[offs++] = (byte) (loCount >> 8);
        buf[offs] = (byte) loCount;

        // Persisting after every increment means each authenticate reports a counter higher than
        // the last, even across restarts.
        writeCounters();

    }

    /**
     * The file keeps loCount in its first two bytes and hiCount in the last two, big-endian as
     * ByteBuffer defaults, which is the reverse of the order used in responses. Any exception,
     * including a missing file, resets both halves to zero.
     */
    private void readCounters() {
        try {
             FileInputStream inputStream = context.openFileInput(COUNT_FILENAME);
             byte[] data = new byte[4];
             inputStream.read(data);
             inputStream.close();
             ByteBuffer buffer = ByteBuffer.wrap(data);
             ShortBuffer shorts = buffer.asShortBuffer();
             loCount=shorts.get(0);
             hiCount=shorts.get(1);
        } catch (Exception e) {
            e.printStackTrace();
            loCount=0;
            hiCount=0;
        }
    }

    /**
     * Stores the counter in the layout readCounters expects and reads it back; a write failure is
     * reported as status 0x6984 rather than only printed.
     */
    private void writeCounters() {
        try {
            byte[] data = new byte[4];
            ByteBuffer buffer = ByteBuffer.wrap(data);
            ShortBuffer shorts = buffer.asShortBuffer();
            shorts.put(0,loCount);
            shorts.put(1,hiCount);
            FileOutputStream outputStream =  context.openFileOutput(COUNT_FILENAME, Context.MODE_PRIVATE);
            outputStream.write(data);
            outputStream.close();
            readCounters();
        } catch (Exception e) {
            e.printStackTrace();
            // SW_DATA_INVALID
            ISOException.throwIt((short) 0x6984);
        }
    }

    /**
     * Dispatches on the INS byte at buf[1]; each case writes its reply through the APDU, and
     * unknown instructions get 0x6D00.
     */
    public void process(APDU apdu) {
        byte[] buf = apdu.getBuffer();

        // INS byte
        switch (buf[1]) {
            case INS_SELECT:
                try {
                    apdu.setOutgoing();
                    apdu.setOutgoingLength(U2F_VERSION.length);
                    apdu.sendBytesLong(U2F_VERSION, (short) 0, (short) U2F_VERSION.length);

                } catch (APDUException e) {
                    ISOException.throwIt((short) 0x6984);
                }
                break;
            case INS_U2F_REGISTER:
                try {
                    // The received data length is passed on so the enroll handler can check it
                    // against 64.
                    int length = apdu.setIncomingAndReceive();
                    int offs = apdu.getOffsetCdata();
                    int dataLength = processEnrollRequest(buf, length, offs);
                    sendLongDataToCaller(apdu, dataLength);
                } catch (APDUException e) {
                    ISOException.throwIt((short) 0x6984);
                }
                break;


            // The reply is five header bytes plus one signature, so it goes out in a single
            // sendBytesLong call rather than through sendLongDataToCaller.
            case INS_U2F_AUTHENTICATE: {
                short dataLength;

                int length = apdu.setIncomingAndReceive();
                int offs = apdu.getOffsetCdata();
                dataLength = processSignRequest(buf, length, offs);
                apdu.setOutgoing();
                apdu.setOutgoingLength(dataLength);
                apdu.sendBytesLong(outBuffer, (short) 0, dataLength);
                break;
            }

            case INS_U2F_VERSION:
                // The version is copied into the APDU buffer itself and sent from offset 0,
                // overwriting the command header.
                System.arraycopy(U2F_VERSION, 0, buf, 0,
                        U2F_VERSION.length);
                apdu.setOutgoingAndSend((short) 0,
                        (short) U2F_VERSION.length);
                break;

            case INS_BUILD:
                System.arraycopy(BUILD_NUMBER, 0, buf, 0,
                        BUILD_NUMBER.length);
                apdu.setOutgoingAndSend((short) 0,
                        (short) BUILD_NUMBER.length);
                break;

            default:
                // SW_INS_NOT_SUPPORTED
                ISOException.throwIt((short) 0x6D00);
                break;
        }
    }

    /**
     * Announces the full length once, then sends outBuffer in pieces of at most 255 bytes; for 700
     * bytes it sends 255, 255 and 190, and dataLength ends at -65, which stops the loop.
     */
    private void sendLongDataToCaller(APDU apdu, int dataLength) {
        // Special case when we have more than 256 bytes
        int dataStart = 0;
        apdu.setOutgoing();
        apdu.setOutgoingLength(dataLength);
        while (dataLength > 0) {
            int sendLength = 255;
            if (dataLength < 255) {
                sendLength = dataLength;
            }
            apdu.sendBytesLong(outBuffer, (short) dataStart, (short) sendLength);
            dataLength -= 255;
            dataStart += 255;

        }
    }

    /**
     * Builds a registration reply in outBuffer: 0x05, the 65-byte public key, one key handle
     * length byte, the key handle, the attestation certificate and a signature, and returns its
     * total length. inBuff holds 64 bytes at offs, a 32-byte challenge followed by the 32-byte
     * application parameter.
     */
    private int processEnrollRequest(byte[] inBuff, int length, int offs) {
        int dataLength = 0;
        int keyHandleOffset = 0;
        if (length != 64) {
            // SW_WRONG_LENGTH
            ISOException.throwIt((short) 0x6700);
        }
        // Reserved byte
        outBuffer[dataLength++] = 0x05;

        KeyPairGenerator ecdsaKeyKPG = null;
        try {
            ecdsaKeyKPG = KeyPairGenerator.getInstance(Utils.ALGO_NAME,
                    CryptoUtility.BOUNCY_CASTLE_PROVIDER);
            ecdsaKeyKPG.initialize(new ECGenParameterSpec(
                    Utils.CURVE_NAME));
        } catch (NoSuchAlgorithmException  | InvalidAlgorithmParameterException e) {
            ISOException.throwIt((short) 0x6984);
        }

        // A new key pair is made per registration, so each application parameter gets its own key.
        KeyPair ecdsaKey = ecdsaKeyKPG.genKeyPair();

        final byte[] publicEncodedPoint = ecdsaKey.getPublic().getEncoded();
        byte[] encodedPoint = new byte[USER_PUBLIC_KEY_SIZE];
        // Skip the encoded key header to get the uncompressed point
        System.arraycopy(publicEncodedPoint, 26, encodedPoint, 0, USER_PUBLIC_KEY_SIZE);

        int lengthOfPublicKey = encodedPoint.length;

        if (USER_PUBLIC_KEY_SIZE != lengthOfPublicKey) {
            ISOException.throwIt((short) 0x6700);
        }

        System.arraycopy(encodedPoint, 0, outBuffer, dataLength, lengthOfPublicKey);
        dataLength += lengthOfPublicKey;

        ECPrivateKey pk = (ECPrivateKey) ecdsaKey.getPrivate();
        byte[] privateKeyData;

        // getEncoded on a private key gives PKCS#8 bytes, which processSignRequest later turns
        // back into a key with PKCS8EncodedKeySpec.
        privateKeyData = pk.getEncoded();

        int keyHandleLength = 0;
        byte [] appId = new byte[32];
        try {
            // The application parameter is the second half of the request.
            System.arraycopy(inBuff, offs+32, appId, 0, 32);
            CryptoUtility.KeyHandle keyHandle = new CryptoUtility.KeyHandle(appId, privateKeyData);
            byte[] keyHandleBytes = CryptoUtility.generateKeyHandleBytes(context,keyHandle);
            keyHandleLength = keyHandleBytes.length;
            // The handle length is carried in one byte, which processSignRequest reads back as an
            // unsigned value at offs+64.
            outBuffer[dataLength++] = (byte) keyHandleLength;
            // Remembered so the handle can be copied into the signed data below.
            keyHandleOffset = dataLength;

            System.arraycopy(keyHandleBytes, 0, outBuffer, keyHandleOffset, keyHandleBytes.length);
            dataLength += keyHandleBytes.length;
        }
        catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException | NoSuchPaddingException | InvalidKeyException e) {
            ISOException.throwIt((short) 0x6984);
        }
        byte[] encoded_cert = null;
        X509Certificate x509Certificate = Utils.parseCertificate(Attestation.getAttestationCertificate()) ;
        try {
            // An attestation certificate outside its validity period at the current date makes
            // registration fail with 0x6984.
            x509Certificate.checkValidity(new Date());
            encoded_cert = x509Certificate.getEncoded();
        } catch (CertificateException e) {
            ISOException.throwIt((short) 0x6984);
        }
        System.arraycopy(encoded_cert, 0, outBuffer, dataLength, encoded_cert.length);
        dataLength += encoded_cert.length;

        // length of dataToBeSigned
        byte[] signatureData = new byte[1 + 32 + 32 + keyHandleLength + USER_PUBLIC_KEY_SIZE];
        // Signed data is 0x00, application parameter, challenge, key handle, public key; with a
        // 100-byte handle that is 1+32+32+100+65 = 230 bytes.
        signatureData[0] = 0x00; // Fixed pad byte

        short signatureDataIdx = 1;
        System.arraycopy(inBuff, offs+32, signatureData, signatureDataIdx, 32);
        signatureDataIdx += 32;

        System.arraycopy(inBuff, offs+0, signatureData, signatureDataIdx, 32);
        signatureDataIdx += 32;

        System.arraycopy(outBuffer, keyHandleOffset, signatureData, signatureDataIdx,
                keyHandleLength);
        signatureDataIdx += keyHandleLength;

        // The public key is taken from outBuffer at index 1, where it was placed right after the
        // reserved byte.
        System.arraycopy(outBuffer, 1, signatureData, signatureDataIdx, lengthOfPublicKey);

        signatureDataIdx += lengthOfPublicKey;

        try {

            Signature ecdsaSignature = Signature.getInstance(SIGNATURE_AGLO, CryptoUtility.BOUNCY_CASTLE_PROVIDER);
            // Signed with the attestation private key, not the freshly generated one.
            ecdsaSignature.initSign(Utils.parsePrivateKey(Attestation.getAttestationKey()));
            ecdsaSignature.update(signatureData);

            byte[] signature = ecdsaSignature.sign();

            System.arraycopy(signature, 0, outBuffer, dataLength, signature.length);
            dataLength += signature.length;

            // The signature is checked against the certificate's public key, so an attestation key
            // that does not match its certificate yields 0x6984 instead of an unverifiable reply.
            ecdsaSignature.initVerify(x509Certificate.getPublicKey());
            ecdsaSignature.update(signatureData);
            boolean verify = ecdsaSignature.verify(signature);
            if (!verify) {
                ISOException.throwIt((short) 0x6984);
            }
        } catch (SignatureException | InvalidKeyException |
                NoSuchAlgorithmException e) {

            ISOException.throwIt((short) 0x6984);
        }
        return dataLength;
    }

    /**
     * Builds an authentication reply in outBuffer: presence byte 0x01, 4-byte counter, signature,
     * and returns its length. inBuff holds the challenge at offs, the application parameter at
     * offs+32, the key handle length at offs+64 and the handle after it; P1 at inBuff[2] chooses
     * check-only or enforce.
     */
    private short processSignRequest(byte[] inBuff, int length, int offs) {
        short retlength = 0;
        // Response: user presence byte, 4-byte counter, signature.
        // P1 holds the control flag
        if ((inBuff[2] != FLAG_CHECK_ONLY) && (inBuff[2] != FLAG_ENFORCE_USER_PRESENCE)) {
            // SW_WRONG_DATA
            ISOException.throwIt((short) 0x6A80);
        }
        // Masking keeps lengths above 127 positive: a length byte of 0x90 gives 144, and the
        // handle spans offs+65 up to offs+209.
        int keyHandleLength = inBuff[offs + 64] & 0x00FF;
        CryptoUtility.KeyHandle keyHandle =null;
        int keyHandleStart = offs + 64 + 1;
        int keyHandleEnd = offs + 64 + 1 + keyHandleLength;

        try {
            byte[] keyHandleBytes = Arrays.copyOfRange(inBuff, keyHandleStart, keyHandleEnd);
            // Decrypting recovers the application parameter and PKCS#8 private key stored at
            // registration; a handle that fails to decrypt gives 0x6984.
            keyHandle = CryptoUtility.decryptKeyHandleBytes(context, keyHandleBytes);

        } catch (IllegalBlockSizeException | BadPaddingException | InvalidAlgorithmParameterException |
                    InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException e) {
            ISOException.throwIt((short) 0x6984);
        }

        int appIdOffset = offs + 32;
        // A handle issued for a different application parameter is answered with 0x6A80; for a
        // matching handle, check-only then answers 0x6985 without signing.
        if (!(Utils.compareBytes(inBuff, appIdOffset, keyHandle.getAppId(), 0, 32))) {
            ISOException.throwIt((short) 0x6A80);
        }

        // If flag is check only
        if (inBuff[2] == FLAG_CHECK_ONLY) {
            // SW_CONDITIONS_NOT_SATISFIED
            ISOException.throwIt((short) 0x6985);
        }

        // include the user presence byte,  get the counter setup
        outBuffer[retlength] = 0x01;
        // The counter is written to outBuffer[1..4] and incremented only here, after the
        // check-only case, so check-only queries do not consume counter values.
        retlength = 1;
        getCounter(outBuffer, retlength);
        retlength += 4;

        // length of dataToBeSigned = 32 + 1 + 4 + 32
        byte[] signatureData = new byte[32 + 1 + 4 + 32];
        // The signed data is 69 bytes: application parameter, presence byte, counter and
        // challenge, in that order.
        short signatureDataIdx = 0;
        // Add 32 bytes of App id to the data to be signed
        System.arraycopy(inBuff, offs+32, signatureData, signatureDataIdx, 32);
        signatureDataIdx = 32;

        // Add the user presence byte
        signatureData[signatureDataIdx++] = 0x01;

        // Add the counter value
        System.arraycopy(outBuffer, 1, signatureData, signatureDataIdx, 4);
        signatureDataIdx += 4;

        // get the challenge
        System.arraycopy(inBuff, offs, signatureData, signatureDataIdx, 32);
        // should have signatureData array built with dataToBeSigned correctly
        byte[] signature = null;
        try {
            // The stored PKCS#8 bytes are rebuilt into a PrivateKey with the same algorithm and
            // provider used at registration.
            EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyHandle.getPrivateKey());
            KeyFactory keyFactory = KeyFactory.getInstance(Utils.ALGO_NAME, CryptoUtility.BOUNCY_CASTLE_PROVIDER);
            PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
            Signature ecdsaSignature = Signature.getInstance(SIGNATURE_AGLO, CryptoUtility.BOUNCY_CASTLE_PROVIDER);
            ecdsaSignature.initSign(privateKey);
            ecdsaSignature.update(signatureData);
            signature = ecdsaSignature.sign();

        } catch (NoSuchAlgorithmException | InvalidKeySpecException |
               InvalidKeyException | SignatureException e) {
            ISOException.throwIt((short) 0x6A80);
        }

        // The signature follows the five header bytes, so with a 71-byte signature the reply is 76
        // bytes.
        System.arraycopy(signature, 0, outBuffer, retlength, signature.length);
        retlength += signature.length;

        return retlength;

    }
}
