/*
 * Backs the key list view with an ordered list of keys and keeps each key's back-reference to the
 * adapter in step with its membership. append, remove and clear set or clear
 * U2fSecurityKey.mAdapter. A key calls onSecurityKeyChanged after its own posted update, so only
 * its row is redrawn. onBindViewHolder draws a row from the key's type, name, status, status icon
 * and click listener.
 */
package com.evlatia.fido.u2f.client.keylist;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evlatia.fido.u2f.client.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The security keys the transports offer, one row each. Keys are matched by identity, so a
 * transport that adds the same key again leaves one row. Call on the UI thread.
 */
public class U2fSecurityKeyAdapter extends RecyclerView.Adapter<U2fSecurityKeyAdapter.ViewHolder>
{
	/**
	 * Indexed by status code: 0 and 1 share an icon, while 2, 3 and 4 each have their own; a code
	 * outside 0 to 4 throws ArrayIndexOutOfBoundsException when the row is bound.
	 */
	private static final int[] STATUS_ICONS = {R.drawable.ic_small_fido_authn, R.drawable.ic_small_fido_authn,
			R.drawable.ic_cancel_black_24dp, R.drawable.ic_check_black_24dp, R.drawable.ic_warning_black_36dp};

	private final List<U2fSecurityKey> mSecurityKeyList = new ArrayList<>();

	public void append(U2fSecurityKey securityKey)
	{
		if (indexOf(securityKey) < 0)
		{
			mSecurityKeyList.add(securityKey);
			securityKey.mAdapter = this;
			// The new key is last, so its position is size minus one, e.g. 3 after adding to a
			// list of three.
			notifyItemInserted(mSecurityKeyList.size() - 1);
		}
	}

	public void remove(U2fSecurityKey securityKey)
	{
		int position = indexOf(securityKey);
		if (position >= 0)
		{
			mSecurityKeyList.remove(position);
			// Clearing the back-reference means a later setStatus on the removed key refreshes no
			// row.
			securityKey.mAdapter = null;
			notifyItemRemoved(position);
		}
	}

	public void clear()
	{
		for (U2fSecurityKey securityKey : mSecurityKeyList)
			securityKey.mAdapter = null;
		mSecurityKeyList.clear();
		notifyDataSetChanged();
	}

	void onSecurityKeyChanged(U2fSecurityKey securityKey)
	{
		int position = indexOf(securityKey);
		// A key that is no longer listed yields -1 and causes no notification.
		if (position >= 0)
			notifyItemChanged(position);
	}

	private int indexOf(U2fSecurityKey securityKey)
	{
		for (int i = 0; i < mSecurityKeyList.size(); i++)
			if (mSecurityKeyList.get(i) == securityKey)
				return i;
		return -1;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fido_security_key_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		U2fSecurityKey securityKey = mSecurityKeyList.get(position);
		holder.mStatusIcon.setImageResource(STATUS_ICONS[securityKey.getStatusCode()]);
		// The type is shown in capitals, e.g. "nfc" as "NFC"; toUpperCase uses the default locale.
		holder.mType.setText(securityKey.getType().toUpperCase());
		holder.mName.setText(securityKey.getName());
		holder.mStatus.setText(securityKey.getStatus());
		holder.itemView.setOnClickListener(securityKey.getOnClickListener());
		// Without a listener the row is made unclickable, so only keys with a listener respond to
		// taps.
		holder.itemView.setClickable(securityKey.getOnClickListener() != null);
	}

	@Override
	public int getItemCount()
	{
		return mSecurityKeyList.size();
	}

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		final ImageView mStatusIcon;
		final TextView mType;
		final TextView mName;
		final TextView mStatus;

		ViewHolder(View itemView)
		{
			super(itemView);
			mStatusIcon = (ImageView) itemView.findViewById(R.id.security_key_status_icon);
			mType = (TextView) itemView.findViewById(R.id.security_key_type);
			mName = (TextView) itemView.findViewById(R.id.security_key_name);
			mStatus = (TextView) itemView.findViewById(R.id.security_key_status);
		}
	}
}
