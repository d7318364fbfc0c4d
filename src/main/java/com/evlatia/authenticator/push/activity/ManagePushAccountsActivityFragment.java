/*
 * Shows the stored push accounts in a vertical list, read from PushTokenDbHelper when the view is
 * created, and offers a button that opens the QR scanner through the host activity.
 */
package com.evlatia.authenticator.push.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.activity.FragmentBasedActivity;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.authenticator.push.list.PushAccountListAdapter;

public class ManagePushAccountsActivityFragment extends Fragment
{
    private static final String TAG = "PushAccountActFrag";

    private RecyclerView mPushAccountListView;
    private PushAccountListAdapter mPushAccountListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.v(TAG, "onCreateView([inflater, container, savedInstanceState]): START");

        View view = inflater.inflate(R.layout.fragment_manage_accounts, container, false);

        mPushAccountListView = (RecyclerView) view.findViewById(R.id.account_list);
        LinearLayoutManager accountListLayoutManager = new LinearLayoutManager(getActivity());
        accountListLayoutManager.scrollToPosition(0);
        mPushAccountListView.setLayoutManager(accountListLayoutManager);
        // The adapter is handed the empty_view so it can cover the no-accounts state. This
        // fragment loads the list only here, so it reflects the database as of view creation.
        mPushAccountListAdapter = new PushAccountListAdapter(mPushAccountListView, view.findViewById(R.id.empty_view));
        mPushAccountListView.setAdapter(mPushAccountListAdapter);
        mPushAccountListAdapter.setPushAccountList(PushTokenDbHelper.getPushAccountList());

        Button scanQrCodeButton = (Button) view.findViewById(R.id.btn_scan_qr_code);
        // The host must be a FragmentBasedActivity; any other host makes this cast throw when the
        // button is tapped.
        scanQrCodeButton.setOnClickListener(v ->
        {
            ((FragmentBasedActivity)getActivity()).loadQrCodeFragmentClass();
        });

        return view;
    }
}
