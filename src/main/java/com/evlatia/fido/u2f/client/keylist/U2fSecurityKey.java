/*
 * Holds the state of one key row and funnels every change through the main-thread handler.
 * setStatus and setOnClickListener post a Runnable that updates the field and then tells the
 * owning adapter. The adapter stores itself in mAdapter while the key is in its list, so the row
 * is redrawn on the UI thread.
 */
package com.evlatia.fido.u2f.client.keylist;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * One row of the security key list: a key type ("usb", "ble", "nfc" or "virtual"), its name and a
 * status line. Transports change the status from any thread; the row follows on the UI thread.
 * Status codes: 0 idle, 1 processing, 2 failed, 3 complete, 4 needs attention.
 */
public class U2fSecurityKey
{
	private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	private final String mType;
	private final String mName;
	private CharSequence mStatus;
	private int mStatusCode = 0;
	private View.OnClickListener mOnClickListener;
	/**
	 * Set and cleared only by U2fSecurityKeyAdapter; while it is null, changes are stored but no
	 * row is refreshed.
	 */
	U2fSecurityKeyAdapter mAdapter = null;

	public U2fSecurityKey(String type, String name, String status)
	{
		this(type, name, status, null);
	}

	public U2fSecurityKey(String type, String name, String status, View.OnClickListener onClickListener)
	{
		mType = type;
		mName = name;
		mStatus = status;
		mOnClickListener = onClickListener;
	}

	public String getName()
	{
		return mName;
	}

	String getType()
	{
		return mType;
	}

	CharSequence getStatus()
	{
		return mStatus;
	}

	int getStatusCode()
	{
		return mStatusCode;
	}

	View.OnClickListener getOnClickListener()
	{
		return mOnClickListener;
	}

	public void setStatus(final CharSequence status, final int statusCode)
	{
		// Posted rather than run at once, so a getStatus made right after this call still sees the
		// old value until the Runnable runs. The code must be 0 to 4, because it indexes the
		// adapter's icon table.
		UI_HANDLER.post(new Runnable()
		{
			@Override
			public void run()
			{
				mStatus = status;
				mStatusCode = statusCode;
				if (mAdapter != null)
					mAdapter.onSecurityKeyChanged(U2fSecurityKey.this);
			}
		});
	}

	public void setOnClickListener(final View.OnClickListener onClickListener)
	{
		UI_HANDLER.post(new Runnable()
		{
			@Override
			public void run()
			{
				mOnClickListener = onClickListener;
				if (mAdapter != null)
					mAdapter.onSecurityKeyChanged(U2fSecurityKey.this);
			}
		});
	}
}
