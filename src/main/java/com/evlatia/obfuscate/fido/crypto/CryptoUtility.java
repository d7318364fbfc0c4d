/*
 * Turns an application id and a private key into an opaque AES-encrypted key handle, and turns
 * such a handle back into the pair. Both directions use one wrapping key kept in the app's private
 * storage. getWrappingKey loads that key from the keyHandle file, or creates and stores a new one
 * on first use. generateKeyHandleBytes and decryptKeyHandleBytes each call getWrappingKey afresh.
 * Before encryption the joined bytes are XOR-mixed by shuffle, and after decryption the same
 * shuffle undoes it, so the two sides must stay in step. Decryption always takes the first 32
 * bytes as the application id.
 */
package com.evlatia.obfuscate.fido.crypto;

import android.content.Context;

import com.evlatia.obfuscate.client.virtual.ISOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoUtility {

    private static final String KEY_NAME = "sp";
    private static final String WRAPPING_KEY_FILE = "keyHandle";

    /**
     * Also the number of bytes the IV takes at the start of the key file, ahead of the key bytes.
     */
    public static final int IV_LENGTH = 16;

    /*
     * Length of the application id at the start of a key handle.
     */
    private static final int ORIGIN_KEY_SIZE = 32;
    private static final String KEY_GENERATOR_ALGO = "AES";

    /*
     * Cipher used to wrap key handles with the stored wrapping key.
     */
    private static final String CIPHER_ALGO = "AES/CBC/PKCS5Padding"; 	
	
	
	public static final BouncyCastleProvider BOUNCY_CASTLE_PROVIDER = new BouncyCastleProvider();
	
	
	public static byte[] sha256(String s) {

		return sha256(s.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * Returns the SHA-256 digest of the given bytes, which is always 32 bytes long.
	 */
	public static byte[] sha256(byte[] b) {

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
		}

		return md.digest(b);
	}

	/**
	 * XORs, in place, the 32 bytes starting at dataOffset with the 32 bytes starting at keyOffset.
	 * Both ranges must fit inside buffer. If the ranges don't overlap, a second call with the same
	 * offsets restores the data.
	 */
	public static void shuffle(byte[] buffer, int dataOffset, int keyOffset) {

		for (int i = 0; i < ORIGIN_KEY_SIZE; i++) {
			buffer[dataOffset + i] ^= buffer[keyOffset + i];
		}
	}

	/**
	 * XORs, in place, each byte of the first half with the matching byte of the second half. The
	 * second half is left as is, so a second call restores the input. With an odd length such as
	 * 5, bytes 0 and 1 take bytes 2 and 3, and the last byte is untouched.
	 */
	public static void shuffle(byte[] inputBytes) {

		for (int i = 0; i < inputBytes.length / 2; i++) {
			inputBytes[i] ^= inputBytes[(inputBytes.length / 2) + i];
		}
	}	
	
    /**
     * Holds an IV and an AES key read from or written to the key file. getWrappingKey builds a new
     * instance on every call, so callers may wipe its arrays.
     */
    private static final class WrappingKey {
    	
        private final byte[] key;
        private final byte[] iv;

        private WrappingKey(byte[] key, byte[] iv) {
        	
            this.key = key;
            this.iv = iv;
        }
    }

    /**
     * Pair of application id and private key bytes. The constructor keeps the given arrays by
     * reference.
     */
    public static class KeyHandle {
    	
        private final byte[] appId;
        private final byte[] privateKey;
		
        public KeyHandle(byte[] appId, byte[] privateKey) {
			this.appId = appId;
			this.privateKey = privateKey;
		}
		
        public byte[] getAppId() {
        	return appId;
        }
        
		public byte[] getPrivateKey() {
			return privateKey;
		}
    }	
    
    public static WrappingKey generateAes256WrappingKey() throws NoSuchAlgorithmException {
    	
        SecureRandom sr = new SecureRandom();
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KEY_GENERATOR_ALGO);

        // 0x100 asks for a 256-bit key, which is 32 bytes.
        keyGenerator.init(0x100, sr);

        byte[] key = keyGenerator.generateKey().getEncoded();
        byte[] iv = new byte[IV_LENGTH];

        // The IV is drawn once here and stored with the key. Every handle wrapped with this key
        // therefore uses this same IV.
        sr.nextBytes(iv);

        return new WrappingKey(key, iv);
    }
    
	/**
	 * Writes the IV first and then the key to the keyHandle file in MODE_PRIVATE, replacing any
	 * earlier contents. getWrappingKey reads the file back in that order. Returns false if writing
	 * throws an IOException.
	 */
	public static boolean saveWrappingKey(Context context, WrappingKey wrappingKey) {
		
		boolean saved = false;
		 
		FileOutputStream fos = null;		
	
		try {
			fos = context.getApplicationContext().openFileOutput(WRAPPING_KEY_FILE, Context.MODE_PRIVATE);
			fos.write(wrappingKey.iv);
			fos.write(wrappingKey.key);
			
			fos.close();
			
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return saved;
	}

	/**
	 * Returns the stored wrapping key, creating and persisting a new one when the file is absent.
	 * Each call builds a new WrappingKey, so wiping its arrays leaves later calls unaffected. If
	 * reading throws an IOException, the result is null.
	 */
	public static WrappingKey getWrappingKey(Context context) throws NoSuchAlgorithmException {
		
		File wrappingKeyFile = new File(context.getApplicationContext().getFilesDir(), WRAPPING_KEY_FILE);
		
		WrappingKey wrappingKey = null;
		
		if (!wrappingKeyFile.exists()) {
			
			wrappingKey = generateAes256WrappingKey();
			
			// The key is saved here, before it is returned, so the caller's later wiping of the
			// arrays cannot reach the file.
			saveWrappingKey(context, wrappingKey);
		}
		else {
		 
			FileInputStream fis = null;

			try {
				fis = context.getApplicationContext().openFileInput(WRAPPING_KEY_FILE);

				byte[] iv = new byte[IV_LENGTH];
				// The key length is whatever follows the 16-byte IV. For example, a 48-byte file
				// yields a 32-byte key.
				byte[] key = new byte[(int) wrappingKeyFile.length() - IV_LENGTH];

				fis.read(iv);
				fis.read(key);
				fis.close();

				wrappingKey = new WrappingKey(key, iv);
			} catch (IOException e) {
			}									
		}
		
		return wrappingKey;
	}
	
	/**
	 * Joins appId and privateKey, shuffles them, encrypts them with the wrapping key, then
	 * decrypts the result to check that it round-trips. The check passes only when appId is
	 * exactly 32 bytes, because decryption splits at that offset. Example: a 32-byte appId plus a
	 * 32-byte key give 64 plaintext bytes, and shuffle XORs the appId with the key. PKCS5 padding
	 * then adds a full block, giving 80 bytes of ciphertext.
	 */
	public static byte[] generateKeyHandleBytes(Context context, KeyHandle keyHandle) 
			throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		
        Cipher encryptCipher = Cipher.getInstance(CIPHER_ALGO);
        
        byte[] keyBytes = new byte[keyHandle.appId.length + keyHandle.privateKey.length];
        
        System.arraycopy(keyHandle.appId, 0, keyBytes, 0, keyHandle.appId.length);
        System.arraycopy(keyHandle.privateKey, 0, keyBytes, keyHandle.appId.length, keyHandle.privateKey.length);

        shuffle(keyBytes); // Shuffle
        
        WrappingKey wrappingKey = getWrappingKey(context);

        SecretKeySpec aesKey = new SecretKeySpec(wrappingKey.key, KEY_GENERATOR_ALGO);
        
        // The raw key and IV are wiped once the specs are built. The file still holds them, and
        // each call reads them again.
        Arrays.fill(wrappingKey.key, 0, wrappingKey.key.length, (byte) 0);

        IvParameterSpec iv = new IvParameterSpec(wrappingKey.iv);
        
        Arrays.fill(wrappingKey.iv, 0, wrappingKey.iv.length, (byte) 0);

        encryptCipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);

        byte[] keyHandleBytes = encryptCipher.doFinal(keyBytes);
        
        // Verify that the handle decrypts back to the original contents
        KeyHandle decrypedKeyHandle = decryptKeyHandleBytes(context, keyHandleBytes);
        
        if (! Arrays.equals(keyHandle.getAppId(), decrypedKeyHandle.getAppId())) {
        	
        	// Any mismatch aborts with an ISOException carrying status 0x6984 instead of returning
        	// the handle.
        	ISOException.throwIt((short) 0x6984);
        }
        
        if (! Arrays.equals(keyHandle.getPrivateKey(), decrypedKeyHandle.getPrivateKey())) {
        	
        	ISOException.throwIt((short) 0x6984);
        }        
        
        return keyHandleBytes;
	}

	
	/**
	 * Reverses generateKeyHandleBytes. It decrypts with the stored wrapping key and IV and undoes
	 * the shuffle. It then splits off the first 32 bytes as the application id and keeps the rest
	 * as the private key. A plaintext shorter than 32 bytes makes the array size negative, which
	 * throws.
	 */
	public static KeyHandle decryptKeyHandleBytes(Context context, byte[] encryptedKeyBytes) 
			throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		
        Cipher decryptCipher = Cipher.getInstance(CIPHER_ALGO);

        WrappingKey wrappingKey = getWrappingKey(context);
        
        SecretKeySpec aesKey = new SecretKeySpec(wrappingKey.key, KEY_GENERATOR_ALGO);
        
        Arrays.fill(wrappingKey.key, 0, wrappingKey.key.length, (byte) 0);
        
        IvParameterSpec iv = new IvParameterSpec(wrappingKey.iv);        
        
        Arrays.fill(wrappingKey.iv, 0, wrappingKey.iv.length, (byte) 0);
        
        decryptCipher.init(Cipher.DECRYPT_MODE, aesKey, iv);

        byte[] keyBytes = decryptCipher.doFinal(encryptedKeyBytes);

        // Shuffle is its own inverse, because it changes only the first half and uses the
        // unchanged second half to do so.
        shuffle(keyBytes); // Shuffle

        byte[] appIdBytes = new byte[ORIGIN_KEY_SIZE];
        byte[] privateKeyBytes = new byte[keyBytes.length - ORIGIN_KEY_SIZE];

        System.arraycopy(keyBytes, 0, appIdBytes, 0, appIdBytes.length);
        System.arraycopy(keyBytes, appIdBytes.length, privateKeyBytes, 0, privateKeyBytes.length);         

        return (new KeyHandle(appIdBytes, privateKeyBytes));
	}
}
