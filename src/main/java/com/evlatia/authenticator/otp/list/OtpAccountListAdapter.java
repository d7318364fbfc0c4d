/*
 * Concrete adapter with no behavior of its own; all list handling comes from
 * OtpAccountListAdapterBase.
 */
package com.evlatia.authenticator.otp.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class OtpAccountListAdapter extends OtpAccountListAdapterBase
{

  public OtpAccountListAdapter(RecyclerView otpAccountListView, View emptyView)
  {
    super(otpAccountListView, emptyView);
  }
}
