/*
 * Confirms the deletion of one account row. All state lives in fields the caller fills through the
 * setters, not in fragment arguments, so nothing survives a re-creation. Delete removes the
 * account by the row's tag id; Cancel only closes the dialog.
 */
package com.evlatia.authenticator.otp.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.list.OtpAccountList;

/**
 * Asks before deleting the account shown in one list row. Call the setters before the dialog is
 * shown; Delete removes the account whose id is the row's tag from the database and the list.
 */
public class DeleteAccountDialogFragment extends DialogFragment {

    private CharSequence mIssuer;

    private CharSequence mAccount;

    /**
     * Its tag has to be a Long account id, or the cast on Delete fails.
     */
    private ViewGroup mOtpAccountView;

    private OtpAccountList mOtpAccountList;

    public DeleteAccountDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mOtpAccountView == null) {
            // Re-created by the system (after a rotation), the dialog has lost its row: it closes.
            dismiss();
            return null;
        }
        final View v = inflater.inflate(R.layout.delete_account_dialog_fragment, container);

        ((TextView) v.findViewById(R.id.issuer_name)).setText(mIssuer);
        ((TextView) v.findViewById(R.id.account_name)).setText(mAccount);

        v.findViewById(R.id.delete_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first, then the list changes. The id is read from the row's
                // tag when the button is clicked.
                dismiss();

                mOtpAccountList.remove((long) mOtpAccountView.getTag());
            }
        });
        v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return v;
    }

    public void setIssuer(CharSequence issuer) {
        mIssuer = issuer;
    }

    public void setAccount(CharSequence account) {
        mAccount = account;
    }

    public void setOtpAccountView(ViewGroup otpAccountView) {
        mOtpAccountView = otpAccountView;
    }

    public void setOtpAccountList(OtpAccountList otpAccountList) {
        mOtpAccountList = otpAccountList;
    }

}
