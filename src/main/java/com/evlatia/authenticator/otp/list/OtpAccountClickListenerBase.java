/*
 * Handles clicks, long clicks and touches on one account row. A long click marks the row as
 * selected by painting it SELECTED_ITEM_COLOR and showing its edit bar. Touch handling uses the
 * background color itself as the selection state: it tints unselected rows while pressed and
 * clears the selection when a selected row is pressed. The edit-bar buttons copy the token, or
 * open the delete or rename dialog, using the coordinator layout and fragment manager that the
 * subclass supplies.
 */
package com.evlatia.authenticator.otp.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.dialog.DeleteAccountDialogFragment;
import com.evlatia.authenticator.otp.dialog.EditAccountNameDialogFragment;

abstract class OtpAccountClickListenerBase implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener
{
  private static final int NORMAL_ITEM_COLOR = Color.WHITE;
  /**
   * Static and assigned in the subclass constructor; they stay zero until the first listener is
   * built.
   */
  protected static int SELECTED_ITEM_COLOR;
  protected static int TOUCHED_ITEM_COLOR;

  protected OtpAccountList mOtpAccountList;
  protected ViewGroup mOtpAccountView;
  /**
   * Shared by every listener instance, so a long click on any row can find and hide the bar of the
   * previously selected row.
   */
  private static View mCurrentEditableView = null;

  OtpAccountClickListenerBase(OtpAccountList otpAccountList, ViewGroup otpAccountView)
  {
    mOtpAccountList = otpAccountList;
    mOtpAccountView = otpAccountView;
  }

  protected abstract CoordinatorLayout getCoordinatorLayout();

  protected abstract FragmentManager getFragmentManager(View view);

  @Override
  public void onClick(View view)
  {
    FragmentManager manager;

    switch (view.getId())
    {

      case R.id.copy_token:
        ClipboardManager clipboard = (ClipboardManager)view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Spaces are stripped from the displayed token, so "123 456" is copied as "123456".
        clipboard.setText(((TextView)mOtpAccountView.findViewById(R.id.token_value)).getText().toString().replace(" ", ""));

        CoordinatorLayout coordinatorLayout = getCoordinatorLayout();

        Snackbar.make(coordinatorLayout, "Value copied to clipboard for '" + ((TextView)mOtpAccountView.findViewById(R.id.account_name)).getText() + "'.", Snackbar.LENGTH_LONG).show();

        break;
      case R.id.delete_otp_account:
        manager = getFragmentManager(view);
        DeleteAccountDialogFragment deleteAccountDialogFragment = new DeleteAccountDialogFragment();
        // The dialog is given the row's displayed issuer and account text, plus the row view and
        // the OtpAccountList.
        deleteAccountDialogFragment.setIssuer(((TextView)mOtpAccountView.findViewById(R.id.issuer_name)).getText());
        deleteAccountDialogFragment.setAccount(((TextView)mOtpAccountView.findViewById(R.id.account_name)).getText());
        deleteAccountDialogFragment.setOtpAccountView(mOtpAccountView);
        deleteAccountDialogFragment.setOtpAccountList(mOtpAccountList);
        deleteAccountDialogFragment.show(manager, "delete_account_dialog_fragment");
        break;
      case R.id.edit_account_name:
        manager = getFragmentManager(view);
        EditAccountNameDialogFragment editAccountNameDialogFragment = new EditAccountNameDialogFragment();
        editAccountNameDialogFragment.setOtpAccountView(mOtpAccountView);
        editAccountNameDialogFragment.setOtpAccountList(mOtpAccountList);
        editAccountNameDialogFragment.show(manager, "edit_account_name_dialog_fragment");
        break;

    }
  }

  /**
   * The background color set here is what onTouch reads to tell whether the row is selected, so it
   * must stay SELECTED_ITEM_COLOR while the bar is visible.
   */
  private void showAccountEditButtonBar(View view, boolean show)
  {
    if (show)
    {
      view.setBackgroundColor(SELECTED_ITEM_COLOR);
      view.findViewById(R.id.account_edit_button_bar).setVisibility(View.VISIBLE);
    }
    else
    {
      view.findViewById(R.id.account_edit_button_bar).setVisibility(View.GONE);
      view.setBackgroundColor(NORMAL_ITEM_COLOR);
    }
  }

  @Override
  public boolean onLongClick(View view)
  {
    if (mCurrentEditableView != null)
    {
      showAccountEditButtonBar(mCurrentEditableView, false);
    }
    mCurrentEditableView = view;
    showAccountEditButtonBar(view, true);
    // Returning true consumes the long click, so no ordinary click follows it.
    return true;
  }


  @Override
  public boolean onTouch(View view, MotionEvent event)
  {

    // Both branches cast the background to ColorDrawable, which is the kind of drawable
    // setBackgroundColor produces in bindHolderToItem and in this class.
    switch (event.getAction())
    {
      case (MotionEvent.ACTION_DOWN):

        // We dont want normal touch behavior to happen when edit field is displayed
        if (((ColorDrawable)view.getBackground()).getColor() != SELECTED_ITEM_COLOR)
        {
          view.setBackgroundColor(TOUCHED_ITEM_COLOR);

        }
        else
        {
          // Pressing the selected row deselects it and clears the shared reference, so the next
          // long click has no previous row to hide.
          mCurrentEditableView = null;
          showAccountEditButtonBar(view, false);
        }
        break;
      case (MotionEvent.ACTION_UP):
      case (MotionEvent.ACTION_CANCEL):
        // A selected row keeps its selection color on release; only a pressed tint is undone.
        if (((ColorDrawable)view.getBackground()).getColor() != SELECTED_ITEM_COLOR)
        {
          view.setBackgroundColor(NORMAL_ITEM_COLOR);
        }
        break;
    }
    // Returning false leaves the event unconsumed, so the view's own click and long-click handling
    // still run.
    return false;
  }
}
