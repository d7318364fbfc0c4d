/*
 * Holds one OTP account's settings and produces its HMAC-SHA1 one-time codes. getCurrentToken
 * branches on the type: time-based types compute a fresh code on every call, while counter-based
 * types only show a code already made by getNextOtpValue, and show blanks once the two-minute
 * display window passes. getNextOtpValue gets its moving factor from getOtpCounter, which for
 * counter-based types writes the incremented counter through OtpAccountDbHelper before the code is
 * built. It then records the code and its creation time. The type is kept as both an enum and its
 * int value, and getOtpType derives the enum from the int.
 */
package com.evlatia.authenticator.otp.model;

import com.google.common.base.Strings;
import com.google.common.io.BaseEncoding;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OtpAccount {
	// 2 minutes timeout for HOTP token
	public static final long HOTP_TOKEN_DISPLAY_TIMEOUT = (long) 120 * 1000; 		
	public static final Integer DEFAULT_COUNTER_VALUE = 0;
	
	
	private long id;
	private String mLabel;
	private String mAccount;
	private String mIssuer;
	private String mSecret;
	private int mCounter;
	private OtpType mOtpType;
	/**
	 * getOtpType reads this value, not mOtpType; setOtpType and setTypeValue keep the two in step.
	 */
	private int mTypeValue;
	
	private String mBlanks = null;
	private String mCurrentToken = null;
	/**
	 * Milliseconds since the epoch; stays 0 until the first code is generated.
	 */
	private long mCurrentTokenCreatedTimestamp = 0;
	
	/**
	 * T0 and the step are in seconds; the digit count also sizes the blanks and the modulus in
	 * calculateOtpValue.
	 */
	private long mStartTimeSecsT0 = 0;
	private int mDigitLength = 6;
	private long mTimeStep = 30;
	
	public int mPosition;
	
	public OtpAccount() {
		super();
	}
	
	/**
	 * A null secret or counter throws NullPointerException here, on toUpperCase or on unboxing.
	 */
	public OtpAccount(String label, String account, String issuer, String secret, Integer counter, OtpType otpType) {
		this();
		mLabel = label; 
		mAccount = account;
		mIssuer = issuer;
		mSecret = secret.toUpperCase(Locale.US);
		mCounter = counter;
		mOtpType = otpType;
		mTypeValue = otpType.getValue();
	}

	
	@Override
	public boolean equals(Object obj) {
		// Delegates to Object, so two accounts are equal only if they are the same instance.
		return super.equals(obj);
	}


	public String getBlanks() {
		if (mBlanks == null) {
			// Built on first use from the digit length at that moment, e.g. 6 gives "_ _ _ _ _ _"
			// once trim drops the trailing space.
			mBlanks = Strings.repeat("_ ", mDigitLength).trim();
		}
		return mBlanks;
	}

	public String getCurrentToken() {
		switch (getOtpType()) {
		case TOTP:
		case DynamicCscTOTP:
			mCurrentToken = getNextOtpValue();
			break;
		case HOTP:
		case DynamicCscHOTP:
			// A counter-based code stays visible only until the window expires; clearing it keeps
			// later calls blank until getNextOtpValue runs again.
			if (mCurrentToken == null || 
				getHotpRemainingTime() < 0) {
				mCurrentToken = null;
				return getBlanks();
			}		
			break;
		default:
			mCurrentToken = null;
			return getBlanks();
		}
		
		return mCurrentToken;
	}
	
	public long getHotpRemainingTime() {
		// E.g. a code made 30000 ms ago leaves 120000 - 30000 = 90000 ms; the value turns negative
		// after two minutes.
		return HOTP_TOKEN_DISPLAY_TIMEOUT - (System.currentTimeMillis() - mCurrentTokenCreatedTimestamp);
	}
	
	public String getNextOtpValue() {
		// Any exception, such as a secret that is not valid base32, yields "ERROR"; for
		// counter-based types the counter has already been advanced and saved by then.
		String onceTimePassword = "ERROR";
		try {
			long counter = getOtpCounter();
			onceTimePassword = calculateOtpValue(counter);			
		}
		catch (Exception exp) {
		}
		
		mCurrentToken = onceTimePassword;
		mCurrentTokenCreatedTimestamp = System.currentTimeMillis();
		return onceTimePassword;	
	}
	
	public long getCurrentCounter() {
		long counter = 0;
		
		switch (getOtpType()) {
		case TOTP:			
		case DynamicCscTOTP:			
			counter = getCurrentTotpCounter();
			break;
		case HOTP:
		case DynamicCscHOTP:
			// mCounter already points at the next value, so this returns the one used for the last
			// code, e.g. 5 gives 4.
			if(mCounter == 0)
				counter = 0;
			else
				counter = mCounter - 1;
			break;
		default:
			break;
		}
		
		return counter;			
	}
	
	public int getCurrentHotpCounterAndIncrement() {
		int counter = mCounter;
		// Returns the value before the increment and persists the incremented one under this
		// account's id, e.g. 3 is returned and 4 is stored.
		OtpAccountDbHelper.updateCounter(this.getId(), ++mCounter);
		return counter;
	}
	
	private long getCurrentTotpCounter() {
		long counter = 0;
		// Timestamp for current code
        final long currentTimeSecsT = System.currentTimeMillis()/1000;

        // number of seconds since T0
        long timeSecsSinceStart = currentTimeSecsT - getStartTimeSecsT0();

        // how many time steps have passed?
        // need to account for negative time steps to make the division round down
        if (timeSecsSinceStart >= 0) {
            // E.g. 95 s since T0 with a 30 s step gives counter 3.
            counter = timeSecsSinceStart / getTimeStep();
        }
        else {
            // Floor division: -1 s gives (-1 - 29) / 30 = -1, where plain Java division would
            // truncate to 0.
            counter = (timeSecsSinceStart - (getTimeStep() - 1) ) / getTimeStep();
        }
        
        return counter;
	}
	
	private long getOtpCounter(){
		long counter = 0;
		
		switch (getOtpType()) {
		case TOTP:			
		case DynamicCscTOTP:			
			counter = getCurrentTotpCounter();
			break;
		case HOTP:
		case DynamicCscHOTP:
			counter = getCurrentHotpCounterAndIncrement();
			break;
		default:
			break;
		}
		
		return counter;		
	}
	
	private String calculateOtpValue(long counter) throws NoSuchAlgorithmException, InvalidKeyException  {
        byte[] secret_bytes = getSecretBytes();

        // ByteBuffer writes the counter as 8 big-endian bytes.
        byte[] counter_bytes = ByteBuffer.allocate(8).putLong(counter).array();
        
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret_bytes, "RAW"));
        byte[] hashResult = mac.doFinal(counter_bytes);
        // The low 4 bits of the last byte give an offset of 0 to 15, so offset + 3 stays inside
        // the 20-byte SHA-1 result.
        int offset = hashResult[hashResult.length-1] & 0xf;
        // Masking the top byte with 0x7f keeps the 31-bit value non-negative.
        int binary =
            ((hashResult[offset] & 0x7f) << 24) |
            ((hashResult[offset + 1] & 0xff) << 16) |
            ((hashResult[offset + 2] & 0xff) << 8) |
            (hashResult[offset + 3] & 0xff);

        // E.g. 6 digits and 1234567890 give 1234567890 % 1000000 = 567890; the format below
        // zero-pads shorter results.
        int otp = binary % ((int) Math.pow(10, getDigitLength()));
        String value = String.format("%0" + getDigitLength() + "d", otp);
        
        // Groups digits for display: "12345678" becomes "123 456 78", "567890" becomes "567 890",
        // and four digits or fewer stay ungrouped.
        if (value.length() > 7) {
        	value = String.format("%s %s %s", value.substring(0, 3), value.substring(3, 6), value.substring(6));
        }
        else
	        if (value.length() > 4) {
	        	value = String.format("%s %s", value.substring(0, 3), value.substring(3));
	        }
        
        return value;
	}
	
    public byte[] getSecretBytes() {
    	byte[] secretBytes = BaseEncoding.base32().decode(mSecret.toUpperCase(Locale.US));
        // A 21-byte decode loses its first byte, leaving the 20 bytes after it.
        if (secretBytes.length == 21)
          {
            byte[] temp = new byte[20];
            System.arraycopy(secretBytes, 1, temp, 0, 20);
            secretBytes = temp;
          }
        
        return secretBytes;
	}  
    
	

	//----------------------------------------------------------------------------------------------------------------
	//		Getters/Setters
	//----------------------------------------------------------------------------------------------------------------
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getLabel() {
		return mLabel;
	}
	
	public void setLabel(String mLabel) {
		this.mLabel = mLabel;
	}
	
	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String mAccount) {
		this.mAccount = mAccount;
	}
	
	public String getIssuer() {
		return mIssuer;
	}

	public void setIssuer(String mIssuer) {
		this.mIssuer = mIssuer;
	}

	public String getSecret() {
		return mSecret;
	}

	public void setSecret(String mSecret) {
		this.mSecret = mSecret;
	}

	public int getCounter() {
		return mCounter;
	}

	public void setCounter(int mCounter) {
		this.mCounter = mCounter;
	}

	public void setOtpType(OtpType mOtpType) {
		this.mOtpType = mOtpType;
		// A null type throws NullPointerException here.
		this.mTypeValue = this.mOtpType.getValue();
	}

	public int getTypeValue() {
		return mTypeValue;
	}
	
	public void setTypeValue(int mTypeValue) {
		this.mTypeValue = mTypeValue;
		// A value no constant carries leaves mOtpType null.
		this.mOtpType = OtpType.getTypeForValue(mTypeValue);
	}
	
	public int getDigitLength() {
		return mDigitLength;
	}

	public long getStartTimeSecsT0() {
		return mStartTimeSecsT0;
	}

	public long getTimeStep() {
		return mTimeStep;
	}

	public OtpType getOtpType() {
		return OtpType.getTypeForValue(this.mTypeValue);
	}
	public void setDigitLength(int mDigitLength) {
		this.mDigitLength = mDigitLength;
	}

	public void setStartTimeSecsT0(long mStartTimeSecsT0) {
		this.mStartTimeSecsT0 = mStartTimeSecsT0;
	}

	public void setTimeStep(long mTimeStep) {
		this.mTimeStep = mTimeStep;
	}
}
