/*
 * Caches the views of one push account row so the adapter can write text into them and the swipe
 * handler can move and recolor them without looking them up again.
 */
package com.evlatia.authenticator.push.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.model.PushAccountItem;

public class PushAccountViewHolder extends RecyclerView.ViewHolder {
  final View mMainView;
  final View mDeleteView;

  final TextView mAccountTextView;
  final TextView mTokenIdLabelTextView;
  final TextView mTokenIdTextView;
  final TextView mDateAddedLabelTextView;
  final TextView mDateAddedTextView;

  /**
   * Not final because the adapter's bind step replaces it on each rebind; the swipe-delete path
   * reads its username, server, device id and provision token from here.
   */
  PushAccountItem mPushAccountItem;

  public PushAccountViewHolder(View itemView) {
    super(itemView);

    mMainView = itemView.findViewById(R.id.push_account_mainview);
    mDeleteView = itemView.findViewById(R.id.push_account_delete_view);

    mAccountTextView = (TextView) itemView.findViewById(R.id.account);
    mTokenIdLabelTextView = (TextView) itemView.findViewById(R.id.token_id_label);
    mTokenIdTextView = (TextView) itemView.findViewById(R.id.token_id);
    mDateAddedLabelTextView = (TextView) itemView.findViewById(R.id.date_added_label);
    mDateAddedTextView = (TextView) itemView.findViewById(R.id.date_added);
  }
}
