/*
 * Base for one way of reaching security keys. Subclasses implement start, stop and updateUi, and
 * report keys, request tasks and the final result through the Callback given at construction. The
 * base class itself keeps only that Callback and the last Toast it showed.
 */
package com.evlatia.fido.u2f.client;

import android.app.Activity;
import android.support.annotation.Keep;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;

@Keep
public abstract class U2fClientTransport
{
	public interface Callback
	{
		Activity getActivity();
		
		void addSecurityKeyToList(U2fSecurityKey securityKey);
		void removeSecurityKeyFromList(U2fSecurityKey securityKey);
		void startU2fRequestTask(U2fDeviceTransport u2fDeviceTransport, U2fSecurityKey securityKey); 
		void setResultAndFinish(int resultCode);
	}

	/**
	 * Remembered so the next message can cancel it.
	 */
	private Toast mLastToast = null;
	protected final Callback mCallback;
	
	public abstract void start();
	
	public abstract void stop();
	
	public abstract void updateUi();

	public U2fClientTransport(Callback callback)
	{
		mCallback = callback;
	}

	/**
	 * Display Toast message with horizontally centered text, replacing the previous one.
	 */
	protected void showToastMessage(String message, int duration)
	{
		// Cancelling the previous Toast first keeps messages from queuing one behind another.
		if (mLastToast != null)
			mLastToast.cancel();
		
		mLastToast = Toast.makeText(mCallback.getActivity(), message, duration);
		TextView tv = (TextView) mLastToast.getView().findViewById(android.R.id.message);
		// Centers the message text horizontally inside the Toast.
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		mLastToast.show();
	}
}
