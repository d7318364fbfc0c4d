/*
 * Renames the account shown in one list row. The caller must pass the row view and the account
 * list through the two setters before the dialog is shown. onCreateView copies the row's issuer
 * and account name into the dialog. Save then writes the edited name back to the row's text, the
 * database and the in-memory list, all keyed by the id stored in the row's tag. Cancel only closes
 * the dialog.
 */
package com.evlatia.authenticator.otp.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.db.OtpAccountDbHelper;
import com.evlatia.authenticator.otp.list.OtpAccountList;

public class EditAccountNameDialogFragment extends DialogFragment {

    /**
     * The row view: its issuer_name and account_name children supply the text, and its tag holds
     * the account id.
     */
    private ViewGroup mOtpAccountView;

    /**
     * Save calls this unconditionally, so it must be set before the save button can be tapped.
     */
    private OtpAccountList mOtpAccountList;

    public EditAccountNameDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mOtpAccountView == null) {
            // Re-created by the system (after a rotation), the dialog has lost its row: it closes.
            dismiss();
            return null;
        }
        final View v = inflater.inflate(R.layout.edit_account_name_dialog_fragment, container);

        final TextView issuerTextView = (TextView) v.findViewById(R.id.issuer_name);
        // The row must contain an issuer_name TextView, or this cast and getText fail. The issuer
        // is shown read-only; only the account name is editable.
        final TextView issuerValue = (TextView) mOtpAccountView.findViewById(R.id.issuer_name);
        issuerTextView.setText(issuerValue.getText());

        final EditText accountNameEditText = (EditText) v.findViewById(R.id.account_name_edit);
        final TextView accountValue = (TextView) mOtpAccountView.findViewById(R.id.account_name);
        accountNameEditText.setText(accountValue.getText());

        v.findViewById(R.id.account_name_save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // The row is looked up again at click time, so the label that changes is the one
                // in the row the dialog was opened for.
                final TextView accountNameTextView = (TextView) mOtpAccountView.findViewById(R.id.account_name);
                final String newAccountName = accountNameEditText.getText().toString();
                accountNameTextView.setText(newAccountName);

                // The tag must be a boxed Long. A null tag, or a tag of any other type, throws
                // here before anything is saved.
                final long id = (long)mOtpAccountView.getTag();

                // The database and then the in-memory model are updated with the same id and name.
                // The name is stored exactly as typed, so an empty string is saved as an empty
                // name.
                OtpAccountDbHelper.updateAccountName(id, newAccountName);
                mOtpAccountList.updateOtpAccountModel(id, newAccountName);
            }
        });
        v.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Focus goes to the edit field, and the window asks for the soft keyboard to be visible,
        // so typing can start at once.
        accountNameEditText.requestFocus();

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return v;
    }

    public void setOtpAccountView(ViewGroup otpAccountView) {
        mOtpAccountView = otpAccountView;
    }

    public void setOtpAccountList(OtpAccountList otpAccountList) {
        this.mOtpAccountList = otpAccountList;
    }

}
