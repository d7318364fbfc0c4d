/*
 * Runs one provisioning round trip on a background thread and turns the reply into an otpauth URL
 * for a listener. doInBackground posts the request as JSON, keeps the parsed reply in mResponse,
 * and returns null on success or an error text. onPostExecute then runs on the UI thread. It
 * either reports that text, or passes on the server's own error, or builds the URL from the
 * reply's secret, type and parameters.
 */
package com.evlatia.authenticator.otp.task;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.common.io.BaseEncoding;
import com.evlatia.authenticator.otp.model.OtpProvisionRequest;
import com.evlatia.authenticator.otp.model.OtpProvisionResponse;
import com.evlatia.fido.u2f.task.TaskListener;
import com.evlatia.lib.common.server.JsonHttpPost;

import java.io.IOException;

public class OtpProvisionTask extends AsyncTask<OtpProvisionRequest, String, String> {
	private static final String TAG = "OtpProvisionTask";
	
	/**
	 * Host name inserted into the fixed HTTPS path of the provisioning endpoint.
	 */
	private final String server;
	private final OtpProvisionTaskListener mListener;
	private OtpProvisionResponse mResponse = null; 

	
	public static abstract class OtpProvisionTaskListener {
		public abstract void onTaskSuccess(String otpauthUrl);
		public abstract void onTaskError(String error, int errorCode);
	}
	
	/**
	 * Private, so runTask is the only way to create and start a task.
	 */
	private OtpProvisionTask(OtpProvisionTaskListener taskListener, String server) {
		this.mListener = taskListener;
		this.server = server;
	}
	
	public static void runTask(OtpProvisionTaskListener taskListener, String server, OtpProvisionRequest request) {
		new OtpProvisionTask(taskListener, server).execute(request);
	}

	@Override
	protected String doInBackground(OtpProvisionRequest... arg) {

		String result = null;
		
		OtpProvisionRequest request = arg[0];
		String serverUrl = String.format("https://%s/AuthServer/REST/OATH/OATHServer.aspx", server);
		
		try {
			mResponse = JsonHttpPost.postJson(serverUrl, request, OtpProvisionResponse.class);
			
			// When the reply is null, mResponse is null too; the non-null result makes
			// onPostExecute take its error branch without reading mResponse.
			if (mResponse == null) {
				return "Unable to obtain response from server.";
			}
			
			// The response carries the secret key, so only non-secret data is logged
			Log.d(TAG, "mResponse received, errorCode: " + mResponse.getErrorCode());
			
		}
		catch (IOException ex) {
			ex.printStackTrace();
			// Falls back to the generic message when the exception has no localized text.
			result = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "Unable to obtain response from server.";
		}

		return result;
	}
	
	// Method to decode hex string to byte array
	public static byte[] hexStringToByteArray(String s) {
	    int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onPostExecute(String result) {
		// A null result means a reply was parsed into mResponse.
		if(result == null){
			if (mResponse.getErrorCode() == 0) {
				
				String otpauthUrl = null;
				
				// Get secret key as byte array and encode it to base32
				byte[] secretKeyBytes = hexStringToByteArray(mResponse.getSecretKey());
				String base32 = BaseEncoding.base32().upperCase().encode(secretKeyBytes);				
				
				// A type code outside 0-13, or none, leaves the type null.
				if (mResponse.getOtpType() == null) {
					mListener.onTaskError("Unsupported OAUTH type.", -1);
					return;
				}
				switch (mResponse.getOtpType()) {
				case HOTP:
				case DynamicCscHOTP:
					// The label is the URL-encoded serial number; an issuer of null becomes
					// "DefaultIssuer" and a digit count of 0 or less becomes 6.
					otpauthUrl = String.format("otpauth://%s/%s?secret=%s&issuer=%s&digits=%d&counter=%d", 
							mResponse.getOtpType().getName(),
							Uri.encode(mResponse.getSerialNumber()),
							base32,
							Uri.encode(mResponse.getIssuer() != null ? mResponse.getIssuer() : "DefaultIssuer"),
							mResponse.getOtpLength() > 0 ? mResponse.getOtpLength() : 6,
							mResponse.getNextCounter());				
					break;
					
				case TOTP:
				case DynamicCscTOTP:
					// A window of 0 or less defaults the time step to 30, and startingCounter is
					// passed as startTime.
					otpauthUrl = String.format("otpauth://%s/%s?secret=%s&issuer=%s&digits=%d&timeStep=%d&startTime=%d", 
							mResponse.getOtpType().getName(),
							Uri.encode(mResponse.getSerialNumber()),
							base32,
							Uri.encode(mResponse.getIssuer() != null ? mResponse.getIssuer() : "DefaultIssuer"),
							mResponse.getOtpLength() > 0 ? mResponse.getOtpLength() : 6,
							mResponse.getOtpWindow() > 0 ? mResponse.getOtpWindow() : 30,
							mResponse.getStartingCounter());				
					break;
					
				// Types without an otpauth name, such as OCRA or the FIDO codes, end here.
				default:
					mListener.onTaskError("Unsupported OAUTH type.", -1);
					return;
				}
				
				mListener.onTaskSuccess(otpauthUrl);
			}
			else {
				mListener.onTaskError(mResponse.getErrorMessage(), mResponse.getErrorCode());
			}
		}
		else {
			// Transport failures and missing replies all use TaskListener.SERVER_ERROR as their
			// code.
			mListener.onTaskError(result, TaskListener.SERVER_ERROR);
		}
	}
	
	/**
	 * Stays null until a reply is parsed, and is still null after a failed request.
	 */
	public OtpProvisionResponse getResponse() {
		return mResponse;
	}
}
