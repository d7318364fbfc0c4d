/*
 * Holds the views of one push request row. The adapter fills the text views, shows the button bar
 * only for new requests, and tags both buttons with the item that the shared click listener reads.
 */
package com.evlatia.authenticator.push.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.ui.view.CountdownView;

public class PushRequestViewHolder extends RecyclerView.ViewHolder {
  final TextView mRequestInfoTextView;
  final TextView mReceivedTimestampTextView;
  final TextView mRequestStatusTextView;

  /**
   * The adapter shows or hides this bar as a whole and sets or clears both buttons' tags at the
   * same time.
   */
  final View mPushRequestButtonBar;
  final CountdownView mCountdownView;
  final ImageButton mPushRejectButton;
  final ImageButton mPushAcceptButton;

  public PushRequestViewHolder(View itemView) {
    super(itemView);

    mRequestInfoTextView = (TextView) itemView.findViewById(R.id.request_info);
    mReceivedTimestampTextView = (TextView) itemView.findViewById(R.id.received_timestamp);
    mRequestStatusTextView = (TextView) itemView.findViewById(R.id.request_status);

    mPushRequestButtonBar = itemView.findViewById(R.id.push_request_button_bar);
    mCountdownView = (CountdownView)itemView.findViewById(R.id.countdown_timer);
    mPushRejectButton = (ImageButton) itemView.findViewById(R.id.push_reject_button);
    mPushAcceptButton = (ImageButton)itemView.findViewById(R.id.push_accept_button);

    //  Single listener instance
    PushRequestOnClickListener onClickListener = new PushRequestOnClickListener();
    // One listener serves both buttons because it tells them apart by view id and keeps no state
    // of its own.
    mPushRejectButton.setOnClickListener(onClickListener);
    mPushAcceptButton.setOnClickListener(onClickListener);
  }
}
