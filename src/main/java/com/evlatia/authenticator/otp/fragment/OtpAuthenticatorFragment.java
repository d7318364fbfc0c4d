/*
 * The main screen: a RecyclerView of stored OTP accounts backed by an OtpAccountListAdapter loaded
 * from OtpAccountDbHelper, with an empty-state view. Two buttons ask the hosting
 * FragmentBasedActivity to switch to QR scanning or to OTA provisioning. onStart and onStop start
 * and stop the TOTP update task of each row view currently in the list. onResume and onPause tell
 * the adapter whether the screen is resumed. add and remove pass changes through to the adapter,
 * which owns the displayed list.
 */
package com.evlatia.authenticator.otp.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.common.activity.FragmentBasedActivity;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp.list.OtpAccountListAdapter;
import com.evlatia.authenticator.otp.list.OtpAccountViewHolder;
import com.evlatia.authenticator.otp.model.OtpAccount;

public class OtpAuthenticatorFragment extends Fragment {

    private RecyclerView mOtpAccountListView;

    private OtpAccountListAdapter mOtpAccountAdapter;

    public OtpAuthenticatorFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_main_content, container, false);

        mOtpAccountListView = (RecyclerView) view.findViewById(R.id.otp_account_list);
        LinearLayoutManager otpAccountListLayoutManager = new LinearLayoutManager(getActivity());
        // The list opens at the first account.
        otpAccountListLayoutManager.scrollToPosition(0);
        mOtpAccountListView.setLayoutManager(otpAccountListLayoutManager);

        // The adapter receives both the list view and the empty-state view it works with.
        mOtpAccountAdapter = new OtpAccountListAdapter(mOtpAccountListView, view.findViewById(R.id.empty_view));
        mOtpAccountListView.setAdapter(mOtpAccountAdapter);
        // The account list is loaded from the database once for each view creation; later changes
        // arrive through add and remove.
        mOtpAccountAdapter.setOtpAccountList(OtpAccountDbHelper.getOtpAccountList());

        Button scanQrCodeButton = (Button) view.findViewById(R.id.btn_scan_qr_code);
        // Both buttons cast the host to FragmentBasedActivity when clicked, so any other host type
        // throws at that moment.
        scanQrCodeButton.setOnClickListener(v -> ((FragmentBasedActivity) getActivity()).loadQrCodeFragmentClass());

        Button cloudDownloadButton = (Button) view.findViewById(R.id.btn_cloud_download);
        cloudDownloadButton.setOnClickListener(v -> ((FragmentBasedActivity) getActivity()).loadOtaProvisionFragmentClass());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only views currently attached as children are visited. At this point the list may have
        // no children yet, in which case nothing starts.
        for (int idx = 0; idx < mOtpAccountListView.getChildCount(); idx++) {
            View otpAccountView = mOtpAccountListView.getChildAt(idx);
            OtpAccountViewHolder otpAccountViewHolder = (OtpAccountViewHolder) mOtpAccountListView.getChildViewHolder(otpAccountView);
            // Each attached row must be bound to an OtpAccountViewHolder with a non-null update
            // task.
            otpAccountViewHolder.mTotpAccountUpdateTask.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This flag is true only between onResume and onPause.
        mOtpAccountAdapter.setActivityResumed(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        mOtpAccountAdapter.setActivityResumed(false);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onStart, so that no attached row's update task keeps running while the fragment
        // is stopped.
        for (int idx = 0; idx < mOtpAccountListView.getChildCount(); idx++) {
            View otpAccountView = mOtpAccountListView.getChildAt(idx);
            OtpAccountViewHolder otpAccountViewHolder = (OtpAccountViewHolder) mOtpAccountListView.getChildViewHolder(otpAccountView);
            otpAccountViewHolder.mTotpAccountUpdateTask.stop();
        }
    }

    public void add(OtpAccount otpAccount) {
        mOtpAccountAdapter.add(otpAccount);
    }

    /**
     * Rows are removed by account id, not by list position.
     */
    public void remove(long otpAccountId) {
        mOtpAccountAdapter.remove(otpAccountId);
    }

}
