/*
 * RecyclerView adapter that holds the accounts shown in the list and binds each one to a row. The
 * internal list is the single model: setOtpAccountList replaces it, add inserts in sorted order,
 * and remove deletes from the database and then from the list. Each of these renumbers every
 * account's mPosition to its index and then notifies the RecyclerView through UiThread.run. The
 * empty view and the list view swap visibility whenever the list becomes empty or stops being
 * empty. TOTP refresh tasks start for rows attached while setActivityResumed(true) holds, and the
 * last row gets an extra bottom margin.
 */
package com.evlatia.authenticator.otp.list;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp.model.OtpAccount;
import com.evlatia.ui.UiThread;

import java.util.ArrayList;
import java.util.List;

public class OtpAccountListAdapterBase extends RecyclerView.Adapter<OtpAccountViewHolder> implements OtpAccountList
{

  protected final View mEmptyView;
  /**
   * 72 dp converted to pixels with the system density; a density of 2.0 gives 144 px. It is
   * applied only to the last row.
   */
  private static final int BOTTOM_MARGIN_DP = (int) (72 * Resources.getSystem().getDisplayMetrics().density);

  /**
   * Writes and indexed reads synchronize on this list. Each entry's mPosition must equal its
   * index, because removal finds entries by it.
   */
  private final List<OtpAccount> mOtpAccountList = new ArrayList<>();
  protected final RecyclerView mOtpAccountListView;
  private boolean mActivityResumed = false;

  public OtpAccountListAdapterBase(RecyclerView otpAccountListView, View emptyView)
  {
    mEmptyView = emptyView;
    mOtpAccountListView = otpAccountListView;
  }

  /**
   * Views whose layout params are not margin params are left unchanged.
   */
  private static void setBottomMargin(View view, int bottomMargin)
  {
    if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
    {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
      layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, bottomMargin);
      view.requestLayout();
    }
  }

  @Override
  public OtpAccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    // attachToRoot is false because RecyclerView adds the row itself.
    ViewGroup otpAccountView = (ViewGroup)LayoutInflater.from(parent.getContext()).inflate(R.layout.otp_account_item, parent, false);
    // One listener per row serves the long click, the touch and the three edit-bar buttons, all
    // tied to this row view.
    OtpAccountClickListener otpAccountClickListener = new OtpAccountClickListener(this, otpAccountView);
    otpAccountView.setOnLongClickListener(otpAccountClickListener);
    otpAccountView.setOnTouchListener(otpAccountClickListener);
    otpAccountView.findViewById(R.id.edit_account_name).setOnClickListener(otpAccountClickListener);
    otpAccountView.findViewById(R.id.copy_token).setOnClickListener(otpAccountClickListener);
    otpAccountView.findViewById(R.id.delete_otp_account).setOnClickListener(otpAccountClickListener);


    return new OtpAccountViewHolder(otpAccountView);

  }

  @Override
  public void onBindViewHolder(OtpAccountViewHolder holder, int position)
  {
    OtpAccount otpAccountItem;

    synchronized (mOtpAccountList)
    {
      otpAccountItem = mOtpAccountList.get(position);
    }
    bindHolderToItem(holder, otpAccountItem);

    // The margin is recomputed on every bind, because a recycled row that was last before may now
    // sit elsewhere. With 5 items, only position 4 gets the margin.
    if ((position + 1) == mOtpAccountList.size())
    {
      setBottomMargin(holder.itemView, BOTTOM_MARGIN_DP);
    }
    else
    {
      setBottomMargin(holder.itemView, 0);
    }
  }

  protected void bindHolderToItem(OtpAccountViewHolder holder, OtpAccount otpAccountItem)
  {
    holder.itemView.setTag(Long.valueOf(otpAccountItem.getId()));
    holder.mAccountTextView.setText(otpAccountItem.getAccount());
    if (otpAccountItem.getIssuer() != null)
    {
      holder.mIssuerTextView.setVisibility(View.VISIBLE);
      holder.mIssuerTextView.setText(otpAccountItem.getIssuer());
    }
    else
    {
      holder.mIssuerTextView.setVisibility(View.GONE);
      holder.mIssuerTextView.setText("");
    }

    // Selection state from a long click lives in the view, so a recycled row is reset to white
    // with its edit bar hidden.
    holder.itemView.setBackgroundColor(Color.WHITE);
    holder.mAccountEditButtonBar.setVisibility(View.GONE);

    // Each row gets one active updater, either the TOTP task or the HOTP listener, and the other
    // is given null. For the HOTP listener, null also cancels its pending blanking and re-enable
    // callbacks.
    switch (otpAccountItem.getOtpType())
    {

      case TOTP:
      case DynamicCscTOTP:
        holder.mTotpAccountUpdateTask.setOtpAccount(otpAccountItem);
        holder.mUpdateHotpTokenOnClickListener.setOtpAccount(null);
        holder.mCountdownView.setVisibility(View.VISIBLE);
        holder.mRefreshCodeButton.setVisibility(View.GONE);
        break;

      case HOTP:
      case DynamicCscHOTP:
        holder.mTotpAccountUpdateTask.setOtpAccount(null);
        holder.mUpdateHotpTokenOnClickListener.setOtpAccount(otpAccountItem);
        holder.mCountdownView.setVisibility(View.GONE);
        holder.mRefreshCodeButton.setVisibility(View.VISIBLE);
        break;
    }


    // The dynamic CSC icon shows only for the two DynamicCsc types.
    switch (otpAccountItem.getOtpType())
    {


      case TOTP:
      case HOTP:
        holder.mDynamicCsc.setVisibility(View.GONE);
        break;

      case DynamicCscTOTP:
      case DynamicCscHOTP:
        holder.mDynamicCsc.setVisibility(View.VISIBLE);
        break;
    }

  }

  @Override
  public void onViewAttachedToWindow(OtpAccountViewHolder holder)
  {
    super.onViewAttachedToWindow(holder);
    // Rows attached before the activity resumes are not started here, and setActivityResumed does
    // not start them later.
    if (mActivityResumed)
    {
      holder.mTotpAccountUpdateTask.start();
    }
  }

  @Override
  public void onViewDetachedFromWindow(OtpAccountViewHolder holder)
  {
    super.onViewDetachedFromWindow(holder);
    // Stopping on detach ends the 100 ms reposting for rows that leave the window.
    holder.mTotpAccountUpdateTask.stop();
  }

  @Override
  public int getItemCount()
  {
    return mOtpAccountList.size();
  }

  /**
   * The entries are copied into the internal list rather than keeping the caller's list. The
   * accounts themselves are shared, and their mPosition is overwritten.
   */
  public void setOtpAccountList(List<OtpAccount> otpAccountList)
  {
    synchronized (mOtpAccountList)
    {
      mOtpAccountList.clear();
      mOtpAccountList.addAll(otpAccountList);
      int pos = 0;
      for (OtpAccount otpAccount : mOtpAccountList)
      {
        otpAccount.mPosition = pos++;
      }
    }
    // Runs outside the lock and toggles the empty view against the list view.
    checkForEmptyList();
    UiThread.run(this::notifyDataSetChanged);
  }

  private void checkForEmptyList()
  {
    try
    {
      if (mOtpAccountList.isEmpty())
      {
        mEmptyView.setVisibility(View.VISIBLE);
        mOtpAccountListView.setVisibility(View.GONE);
      }
      else
      {
        mEmptyView.setVisibility(View.GONE);
        mOtpAccountListView.setVisibility(View.VISIBLE);
      }
    }
    catch (Exception e) {};

  }

  public void add(final OtpAccount otpAccount)
  {
    Log.v("HIA", "add([otpAccount]): START");
    if (otpAccount != null)
    {
      synchronized (mOtpAccountList)
      {
        // An account already present by equals is ignored, with no notification.
        if (!mOtpAccountList.contains(otpAccount))
        {
          // Keep the list sorted by issuer, then by account name
          int idx;
          // Null issuers sort after all non-null ones, issuers match case-insensitively but are
          // ordered with case-sensitive compareTo, and within one issuer a null account name ends
          // the run. Example: adding (Bank, bob) to [(Bank, alice), (Bank, carl), (null, z)]
          // matches the issuer at index 0. The inner loop then stops at carl because bob < carl,
          // so bob is inserted at 1.
          for (idx = 0; idx < mOtpAccountList.size(); ++idx)
          {
            OtpAccount checkOtpAccount = mOtpAccountList.get(idx);
            if (otpAccount.getIssuer() == null && checkOtpAccount.getIssuer() == null || otpAccount.getIssuer() != null && otpAccount.getIssuer().equalsIgnoreCase(checkOtpAccount.getIssuer()))
            {
              for (; idx < mOtpAccountList.size(); ++idx)
              {
                checkOtpAccount = mOtpAccountList.get(idx);
                if ((otpAccount.getAccount() == null && checkOtpAccount.getAccount() == null) || (checkOtpAccount.getAccount() == null) || (otpAccount.getAccount() != null && otpAccount.getAccount().compareTo(checkOtpAccount.getAccount()) < 0) || (otpAccount.getIssuer() == null ? checkOtpAccount.getIssuer() != null : !otpAccount.getIssuer().equalsIgnoreCase(checkOtpAccount.getIssuer())))
                {
                  break;
                }
              }
              break;
            }
            else if ((otpAccount.getIssuer() == null && checkOtpAccount.getIssuer() == null) || checkOtpAccount.getIssuer() == null || (otpAccount.getIssuer() != null && otpAccount.getIssuer().compareTo(checkOtpAccount.getIssuer()) < 0))
            {
              break;
            }
          }
          // idx is either the break point or the list size, so an account that sorts last is
          // appended.
          mOtpAccountList.add(idx, otpAccount);
          // Every entry from idx on has shifted by one, so all positions are renumbered.
          for (idx = 0; idx < mOtpAccountList.size(); ++idx)
          {
            mOtpAccountList.get(idx).mPosition = idx;
          }
          UiThread.run(new Runnable()
          {
            @Override
            public void run()
            {
              notifyItemInserted(otpAccount.mPosition);
              // The previous row is rebound so its bottom margin is recomputed; for example, the
              // former last row drops its 72 dp margin when a row is appended after it.
              if (mOtpAccountList.size() > 1)
              {
                notifyItemChanged(otpAccount.mPosition - 1);
              }
              // Scrolls so the newly inserted row is visible.
              mOtpAccountListView.scrollToPosition(otpAccount.mPosition);
            }
          });
        }
      }
      checkForEmptyList();
    }
  }

  @Override
  public void remove(long otpAccountId)
  {
    // Linear search by id, and an unknown id does nothing. The database entry is deleted before
    // the list entry.
    for (OtpAccount otpAccount : mOtpAccountList)
    {
      if (otpAccount.getId() == otpAccountId)
      {
        OtpAccountDbHelper.delete(otpAccount);
        removeFromPosition(otpAccount.mPosition);
        break;
      }
    }
  }
  private void removeFromPosition(final int otpAccountPosition)
  {
    // An out-of-range position throws from remove inside the try, so the list and adapter are left
    // untouched, while the empty check after it still runs.
    try
    {
      // Computed before removal. With 3 items, removing position 2 gives true, and position 1 then
      // gets the bottom margin.
      boolean wasLastItemDeleted = (otpAccountPosition + 1) == mOtpAccountList.size();
      synchronized (mOtpAccountList)
      {
        mOtpAccountList.remove(otpAccountPosition);
        int pos = 0;
        for (OtpAccount otpAccount : mOtpAccountList)
        {
          otpAccount.mPosition = pos++;
        }
      }
      if (mOtpAccountList.size() > 0 && wasLastItemDeleted)
      {
        // The new last row's margin is set directly because no rebind of it is requested.
        setBottomMargin(mOtpAccountListView.findViewHolderForAdapterPosition(getItemCount() - 1).itemView, BOTTOM_MARGIN_DP);
      }
      UiThread.run(new Runnable()
      {
        @Override
        public void run()
        {
          notifyItemRemoved(otpAccountPosition);
        }
      });
    }
    catch (IndexOutOfBoundsException iobe)
    {

    }
    checkForEmptyList();
  }

  public void setActivityResumed(boolean activityResumed)
  {
    // Only the flag changes; tasks of rows already attached are neither started nor stopped here.
    mActivityResumed = activityResumed;
  }

  @Override
  public void updateOtpAccountModel(long otpAccountId, String newAccountName)
  {
    // Changes only the in-memory model and makes no notify call.
    for (OtpAccount otpAccount : mOtpAccountList)
    {
      if (otpAccount.getId() == otpAccountId)
      {
        otpAccount.setAccount(newAccountName);
        break;
      }
    }
  }
}
