/*
 * Builds the provisioning request that Gson sends to the server, and signs it with a freshly
 * generated keystore key. Callers fill the credential, token and code fields through setters, then
 * call signRequest with a challenge. It generates an EC key pair under the device id, keeps the
 * keystore's certificate chain as encoded bytes, and signs a fixed sequence of fields,
 * certificates and challenge. The type flags and server are transient, so they stay local and
 * never reach the JSON.
 */
package com.evlatia.authenticator.provision;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.Keep;

import com.evlatia.lib.common.json.type.BinaryData;
import com.google.gson.annotations.SerializedName;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import app.BaseApplication;

import certificate.CertificateWrapException;

import keystore.KeyStoreHelper;
import keystore.KeyStoreWrapException;

import lombok.SneakyThrows;

import server.ServerRequest;

import signing.SignedDataBuilder;

@Keep
public class ProvisionDeviceRequest extends ServerRequest
{
	@SerializedName("type")
	private final String type = "provision_device";
	@Override
	public String getType()
	{
		return type;
	}
	
	/**
	 * Bits combined into deviceTypeFlags. For example, OTP | PUSH is 3, so isOtp and isPush are
	 * true, and isPasswordless is false because 3 & 4 is 0.
	 */
	public static final int PROVISION_DEVICE_OTP = 0x1;
	public static final int PROVISION_DEVICE_PUSH = 0x2;
	public static final int PROVISION_DEVICE_PASSWORDLESS = 0x4;
	
	@SerializedName("username")
	private String username;
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}
	
	@SerializedName("pw")
	private String password;
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	@SerializedName("deviceId")
	private String deviceId;
	public String getDeviceId()
	{
		return deviceId;
	}
	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}
	
	@SerializedName("deviceName")
	private String deviceName;
	public String getDeviceName()
	{
		return deviceName;
	}
	public void setDeviceName(String deviceName)
	{
		this.deviceName = deviceName;
	}
	
	/**
	 * Transient, so Gson leaves it out of the JSON; the is* checks below each test one bit of it.
	 */
	private transient int deviceTypeFlags;
	public int getDeviceTypeFlags()
	{
		return deviceTypeFlags;
	}
	public void setDeviceTypeFlags(int deviceTypeFlags)
	{
		this.deviceTypeFlags = deviceTypeFlags;
	}
	public boolean isOtp()
	{
		return (deviceTypeFlags & PROVISION_DEVICE_OTP) > 0;
	}
	public boolean isPush()
	{
		return (deviceTypeFlags & PROVISION_DEVICE_PUSH) > 0;
	}
	public boolean isPasswordless() { return (deviceTypeFlags & PROVISION_DEVICE_PASSWORDLESS) > 0; }
	
	private transient String server;
	public String getServer()
	{
		return server;
	}
	public void setServer(String server)
	{
		this.server = server;
	}
	
	@SerializedName("token")
	private String token;
	public String getToken()
	{
		return token;
	}
	public void setToken(String token)
	{
		this.token = token;
	}
	
	@SerializedName("pcode")
	private String provisioningCode;
	public String getProvisioningCode()
	{
		return provisioningCode;
	}
	public void setProvisioningCode(String provisioningCode)
	{
		this.provisioningCode = provisioningCode;
	}

	/**
	 * Always serialized as 1, since it is final and has no setter.
	 */
	@SerializedName("pushType")
	private final int pushType = 1;
	
	/**
	 * Null until signRequest fills it with one encoded entry per keystore certificate, in the
	 * order the keystore returns them.
	 */
	@SerializedName("certificateChain")
	private List<BinaryData> certificateChain = null;
	public List<BinaryData> getCertificateChain()
	{
		return certificateChain;
	}
	/**
	 * Needs signRequest to have run first, since the list is null before that; returns the last
	 * entry of the chain.
	 */
	public BinaryData getCertificate()
	{
		return certificateChain.get(certificateChain.size() - 1);
	}
	
	@SerializedName("signature")
	private final BinaryData signature = new BinaryData();
	public BinaryData getSignature()
	{
		return signature;
	}
	
	/**
	 * Lombok's SneakyThrows lets checked exceptions from this method escape without a throws
	 * clause.
	 */
	@SneakyThrows
	public void signRequest(BinaryData challenge)
	{
		// The device id doubles as the keystore alias, so the generated key and its chain are both
		// found under it.
		String alias = deviceId;
		KeyStore keyStore = KeyStoreHelper.keyStore;
		Certificate[] chain;
		try
		{
			// EC signing key in the Android keystore, valid for 100 years from now
			Locale locale = Locale.ENGLISH;
			// An English locale gives a Gregorian calendar, so adding years is not affected by a
			// device set to another calendar system.
			Calendar validityStart = Calendar.getInstance(locale);
			Calendar validityEnd = Calendar.getInstance(locale);
			validityEnd.add(Calendar.YEAR, 100);
			KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
					.setDigests("SHA-256")
					.setCertificateSubject(new X500Principal("CN=authenticator"))
					.setCertificateSerialNumber(BigInteger.ONE)
					.setKeyValidityStart(validityStart.getTime())
					.setKeyValidityEnd(validityEnd.getTime());
			// setInvalidatedByBiometricEnrollment exists only from API 24 and setIsStrongBoxBacked
			// only from API 28, so each call is gated on the running release.
			int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion >= Build.VERSION_CODES.N)
				builder.setInvalidatedByBiometricEnrollment(false);
			if (sdkVersion >= Build.VERSION_CODES.P && BaseApplication.hasStrongBox())
				builder.setIsStrongBoxBacked(true);
			// Generating through the AndroidKeyStore provider stores the pair under the alias,
			// which is why the chain can be read straight back from keyStore.
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
			generator.initialize(builder.build());
			generator.generateKeyPair();
			chain = keyStore.getCertificateChain(alias);
		}
		catch (NoSuchAlgorithmException | NoSuchProviderException | ProviderException | InvalidAlgorithmParameterException | KeyStoreException e)
		{
			throw new KeyStoreWrapException(e);
		}
		
		try
		{
			// Each certificate is copied as its getEncoded bytes; a CertificateException from that
			// call is wrapped in CertificateWrapException below.
			certificateChain = new ArrayList<BinaryData>(chain.length);
			int i;
			for (i = 0; i < chain.length; i++)
			{
				Certificate cert = chain[i];
				BinaryData x509Cert = new BinaryData();
				x509Cert.setBytes(cert.getEncoded());
				certificateChain.add(x509Cert);
			}
			
			// The order of these adds fixes the signed bytes. It runs device id, then username and
			// password only when both are set, then the provisioning code only when set. The
			// token, every chain certificate and finally the challenge follow.
			SignedDataBuilder sdp = new SignedDataBuilder(18);
			sdp.addString(getDeviceId());
			if (getUsername() != null && getPassword() != null)
			{
				sdp.addString(getUsername());
				sdp.addString(getPassword());
			}
			if (getProvisioningCode() != null)
				sdp.addString(getProvisioningCode());
			sdp.addString(getToken());
			for (BinaryData cert : certificateChain)
				sdp.addBytes(cert.getBytes());
			sdp.addBytes(challenge.getBytes());
			
			// The bytes KeyStoreHelper.sign returns for this alias and builder are copied into
			// signature, which Gson writes out with the request.
			byte[] signature = KeyStoreHelper.sign(alias, sdp);
			this.signature.setBytes(signature);
		}
		catch (CertificateException e)
		{
			throw new CertificateWrapException(e);
		}
	}
	
	public ProvisionDeviceRequest(String deviceId)
	{
		this.deviceId = deviceId;
	}
}
