package com.evlatia.authenticator.push.list;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.authenticator.push.db.PushRequestDbHelper;
import com.evlatia.authenticator.push.db.PushRequestDbListener;
import com.evlatia.authenticator.push.model.PushRequestItem;
import com.evlatia.ui.UiThread;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for push authentication requests, newest first. It registers with PushRequestDbHelper
 * for additions and status updates.
 */
public class PushRequestListAdapter
    extends RecyclerView.Adapter<PushRequestViewHolder>
    implements PushRequestDbListener {

  private static final String TAG = "PushRequestListAdapter";

  /**
   * Guarded by synchronizing on the list itself; view changes are posted through UiThread.run.
   */
  private final List<PushRequestItem> mPushRequestItemList;

  private final RecyclerView mPushRequestListView;
  private final TextView mEmptyView;


  public PushRequestListAdapter(RecyclerView pushRequestListView, TextView emptyView) {
    Log.v(TAG, "PushRequestListAdapter([pushRequestListView, emptyView]): START");
    mPushRequestItemList = new ArrayList<>();
    mPushRequestListView = pushRequestListView;
    mEmptyView = emptyView;

    //  Register to get push request events
    PushRequestDbHelper.setPushDbListener(this);
  }


  @Override
  protected void finalize() throws Throwable {
    super.finalize();

    //  Unregister from push request events
    PushRequestDbHelper.removePushDbListener(this);
  }

  @Override
  public PushRequestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    Log.v(TAG, "onCreateViewHolder([parent, viewType]): START");

    //  Create a new View
    ViewGroup pushRequestView = (ViewGroup) LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.push_request_item, parent, false);

    //  Create an instance of a ViewHolder using the View
    return new PushRequestViewHolder(pushRequestView);
  }

  // Replace the contents of a view (invoked by the layout manager)
  @Override
  public void onBindViewHolder(PushRequestViewHolder holder, final int position) {
    Log.v(TAG, "onBindViewHolder([holder, position]): START");

    //  Get element from dataSet at this position and replace the contents of the view
    //  with that element.
    PushRequestItem pushRequestItem;
    synchronized (mPushRequestItemList) {
      pushRequestItem = mPushRequestItemList.get(position);
    }

    bindHolderToItem(holder, pushRequestItem);
  }

  //  Return the size of your dataset (invoked by the layout manager)
  @Override
  public int getItemCount() {
    return mPushRequestItemList.size();
  }

  /**
   * Items with an OTP show only the info text, with the buttons hidden and their tags cleared.
   * Other items show status and time, plus accept/reject buttons while the status is "New". Every
   * branch sets the tags and bar visibility because a recycled holder keeps the previous item's
   * values.
   */
  private void bindHolderToItem(final PushRequestViewHolder holder,
                                final PushRequestItem pushRequestItem) {
    Log.v(TAG, "bindHolderToItem([holder, item]): START");

    //  Bind data to views
    if (pushRequestItem.getOtp() != null) {
      holder.mRequestStatusTextView.setText(null);

      holder.mPushRequestButtonBar.setVisibility(View.GONE);
      holder.mPushAcceptButton.setTag(null);
      holder.mPushRejectButton.setTag(null);

      // The comparison is case-sensitive, and any other status shows the timeout text.
      if (PushRequestItem.STATUS_NEW.equals(pushRequestItem.getStatus())) {
        holder.mRequestInfoTextView.setText(
            AuthenticatorApp.getResourceString(
                R.string.otp_big_text,
                pushRequestItem.getOtp(),
                pushRequestItem.getAuthnAccount(),
                pushRequestItem.getAppName(),
                pushRequestItem.getAuthnReason()
            )
        );
      } else {
        holder.mRequestInfoTextView.setText(
            AuthenticatorApp.getResourceString(
                R.string.otp_timeout_big_text,
                pushRequestItem.getAuthnAccount(),
                pushRequestItem.getAppName(),
                pushRequestItem.getAuthnReason()
            )
        );
      }

    } else {
      holder.mRequestInfoTextView.setText(
          String.format(
              "%s requested TapID authentication for %s\n(%s)",
              pushRequestItem.getAppName(),
              pushRequestItem.getAuthnAccount(),
              pushRequestItem.getAuthnReason()
          )
      );

      holder.mRequestStatusTextView.setText(pushRequestItem.getStatus());
      // Gives two lines: the abbreviated month, day and year, then 12-hour time with AM/PM, in the
      // default locale.
      DateFormat localDateFormat = new SimpleDateFormat("MMM dd, yyyy\nhh:mm:ss a");
      holder.mReceivedTimestampTextView.setText(
          localDateFormat.format(pushRequestItem.getReceivedDateForLocalTimeZone())
      );

      //  IF THE REQUEST ITEM STATUS IS NEW
      if (PushRequestItem.STATUS_NEW.equals(pushRequestItem.getStatus())) {
        //  Add ACCEPT and REJECT choices
        holder.mPushRequestButtonBar.setVisibility(View.VISIBLE);

        // The tag carries the item to PushRequestOnClickListener, which reads its notification id.
        holder.mPushAcceptButton.setTag(pushRequestItem);
        holder.mPushRejectButton.setTag(pushRequestItem);
      //  OTHERWISE, NOT NEW...
      } else {
        //  Just show status
        holder.mPushRequestButtonBar.setVisibility(View.GONE);

        // The bar is hidden, so these null tags are never read by the click listener.
        holder.mPushAcceptButton.setTag(null);
        holder.mPushRejectButton.setTag(null);
      }
    }
  }

  private void checkForEmptyList() {
    Log.v(TAG, "checkForEmptyList([]): START");

    //  IF THERE ARE NO ITEMS TO DISPLAY
    if (mPushRequestItemList.isEmpty()) {
      //  Show both the EmptyView TextView control,
      //  BUT hide the RecyclerView
      mEmptyView.setVisibility(View.VISIBLE);
      mPushRequestListView.setVisibility(View.GONE);
    //  OTHERWISE, THERE ARE ITEMS TO DISPLAY
    } else {
      //  Hide the EmptyView TextView control,
      //  BUT show the RecyclerView
      mEmptyView.setVisibility(View.GONE);
      mPushRequestListView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * A null or empty list leaves the adapter empty and shows the empty view.
   */
  public void setPushRequestList(List<PushRequestItem> pushRequestList) {
    //  Clear the current push request list
    //  and set the push request list to the passed in list
    synchronized (mPushRequestItemList) {
      mPushRequestItemList.clear();
      if (pushRequestList != null && !pushRequestList.isEmpty()) {
        mPushRequestItemList.addAll(pushRequestList);
      }
    }

    // Both the visibility check and the refresh run on the UI thread.
    UiThread.run(() -> {
      checkForEmptyList();
      notifyDataSetChanged();
    });
  }

  @Override
  public void pushRequestAdded(PushRequestItem pushRequestItem) {
    Log.v(TAG, "pushRequestAdded([pushRequestItem]): START");

    // The list changes on the UI thread with its notification, so the list view never sees a
    // count that changed unnotified.
    UiThread.run(() -> {
      //  Add push request item to internal list
      synchronized (mPushRequestItemList) {
        mPushRequestItemList.add(0, pushRequestItem);
      }
      checkForEmptyList();

      //  Notify any registered observers that the item set reflected at position
      //  has been newly inserted. The item previously at position is Now at
      //  position + itemCount
      notifyItemInserted(0);
      mPushRequestListView.scrollToPosition(0);

    });
  }

  /**
   * Updates the status of the first item with this appReqId in place and redraws only that row. An
   * unknown id changes nothing; items without an appReqId never match.
   */
  @Override
  public void pushRequestUpdated(String appReqId, String status) {
    Log.v(TAG, "pushRequestUpdated([appReqId, status]): START");
    Log.d(TAG, "pushRequestUpdated: appReqId: " + appReqId);

    int position = 0;
    synchronized (mPushRequestItemList) {
      for (PushRequestItem item : mPushRequestItemList) {
        if (appReqId.equals(item.getAppReqId())) {
          Log.d(TAG, "pushRequestUpdated: found: " + appReqId);

          // The lambda needs an effectively final copy; it is the index found under the lock.
          final int finalPosition = position;
          item.setStatus(status);
          UiThread.run(() -> {
            notifyItemChanged(finalPosition);
          });
          break;
        }

        position++;
      }
    }
  }
}
