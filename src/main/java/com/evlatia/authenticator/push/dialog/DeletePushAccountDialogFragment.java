/*
 * Asks the user to confirm removing a push account, then reports the choice through the delete or
 * cancel listener. The caller sets the username, server, authentication flag and listeners before
 * showing the dialog. When authentication is required, the typed password is first checked with
 * ValidateUserTask against the server's REST endpoint, and the delete listener gets the resulting
 * session token. Without authentication, the delete listener gets the username at once. None of
 * these fields are kept in saved state, so onCreateView closes a copy that the system re-creates.
 */
package com.evlatia.authenticator.push.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.fido.u2f.task.ValidateUserTask;

public class DeletePushAccountDialogFragment extends DialogFragment {
    private final static String TAG = "DeletePushAccountDialog";
    private OnCancelListener mCancelListener;
    private OnDeleteListener mDeleteListener;

    private CharSequence mUsername;
    private CharSequence mTenantAccount;
    private CharSequence mServer;

    private EditText mPasswordEditText;
    private Button mDeleteButton;
    private boolean mRequireAuthentication = false;

    public interface OnCancelListener {
        void cancel();
    }

    public interface OnDeleteListener {
        void delete(String sessionToken);
    }

    /**
     * The password field is toggled only when authentication is required; otherwise it is hidden
     * and its state does not matter.
     */
    private void enable() {
        mDeleteButton.setEnabled(true);

        if (mRequireAuthentication) {
            mPasswordEditText.setEnabled(true);
        }
    }

    private void disable() {
        mDeleteButton.setEnabled(false);

        if (mRequireAuthentication) {
            mPasswordEditText.setEnabled(false);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Only an outside touch is blocked here, so the cancel listener is reached only through
        // the cancel button.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        if (mUsername == null) {
            // Re-created by the system (after a rotation), the dialog has lost its account and listeners: it closes.
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.delete_push_account_dialog_fragment, container);

        TextView deleteAccountTextView = (TextView) view.findViewById(R.id.delete_account);
        deleteAccountTextView.setText(mUsername);
        mPasswordEditText = (EditText) view.findViewById(R.id.password);
        mDeleteButton = (Button) view.findViewById(R.id.delete_button);

        if (mRequireAuthentication) {
            mPasswordEditText.setVisibility(View.VISIBLE);
        } else {
            mPasswordEditText.setVisibility(View.GONE);
        }

        // Starts with the controls enabled, since the click handler disables them while a check
        // runs.
        enable();

        View delButton = view.findViewById(R.id.delete_button);

        delButton.setOnClickListener(button -> {
            // Disabling first stops a second tap from starting another validation while one is
            // running; every path that keeps the dialog open calls enable() again.
            disable();

            if (mRequireAuthentication) {
                String password = mPasswordEditText.getText().toString();
                // Clears any error left by an earlier attempt before the new check.
                mPasswordEditText.setError(null);

                // An empty password is rejected locally, without a network call, and the controls
                // are re-enabled for another try.
                if (TextUtils.isEmpty(password)) {
                    enable();
                    mPasswordEditText.setError(getString(R.string.error_password_required));
                    mPasswordEditText.requestFocus();
                } else {
                    // mServer and mUsername must be non-null here, because toString() is called on
                    // both to build the endpoint and the credentials.
                    ValidateUserTask.runTask(new ValidateUserTask.ValidateUserTaskListener() {
                        @Override
                        public void onTaskSuccess(String sessionToken) {
                            // The listener gets the session token returned by validation, or
                            // mUsername when that is null or empty. After a rotation this dialog is
                            // already gone.
                            if (isAdded()) {
                                DeletePushAccountDialogFragment.this.dismiss();
                            }

                            if (mDeleteListener != null) {
                                mDeleteListener.delete((sessionToken == null || sessionToken.isEmpty()) ? mUsername.toString() : sessionToken);
                            }
                        }

                        @Override
                        public void onTaskError(String message, int errorCode) {
                            // On failure the dialog stays open and the password is selected for
                            // retyping. The validation-failed code gets the app's invalid-password
                            // text, and any other code shows the task's own message.
                            enable();
                            mPasswordEditText.requestFocus();
                            mPasswordEditText.selectAll();

                            if (errorCode == ValidateUserTask.USER_VALIDATION_FAILED_ERROR) {
                                mPasswordEditText.setError(mPasswordEditText.getContext().getString(R.string.invalid_password));
                            } else {
                                mPasswordEditText.setError(message);
                            }
                        }
                    }, AuthenticatorApp.getRestEndpoint(mServer.toString()), mUsername.toString(), password);
                }
            } else {
                // Without authentication, the dialog closes first and the delete listener then
                // receives the username, for example "alice".
                DeletePushAccountDialogFragment.this.dismiss();

                if (mDeleteListener != null) {
                    mDeleteListener.delete(mUsername.toString());
                }
            }
        });

        View cancelButton = view.findViewById(R.id.cancel_button);

        // Closing and then notifying matches the delete path; the listener is optional.
        cancelButton.setOnClickListener(button -> {
            DeletePushAccountDialogFragment.this.dismiss();

            if (mCancelListener != null) {
                mCancelListener.cancel();
            }

        });

        // When authentication is not required, this field is GONE, yet the window is still asked
        // to show the soft keyboard.
        mPasswordEditText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return view;
    }

    /**
     * Must be set before the dialog is shown: a null username makes onCreateView close the dialog
     * immediately.
     */
    public void setUsername(CharSequence username) {
        mUsername = username;
    }

    public void setTenantAccount(CharSequence tenantAccount) {
        mTenantAccount = tenantAccount;
    }

    public void setServer(CharSequence server) {
        mServer = server;
    }

    /**
     * Read when the view is built to pick the password field's visibility, so changing it after
     * showing has no effect on the layout.
     */
    public void setRequireAuthentication(boolean requireAuthentication) {
        mRequireAuthentication = requireAuthentication;
    }

    /**
     * With no listener, confirming only closes the dialog.
     */
    public void setOnDeleteListener(OnDeleteListener listener) {
        mDeleteListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        mCancelListener = listener;
    }
}
