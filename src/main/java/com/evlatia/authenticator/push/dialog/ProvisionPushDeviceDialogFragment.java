/*
 * Registers this device for push messages and records the resulting account locally. A tap on save
 * disables the inputs, checks for empty fields, and builds a PushProvisionRequest from the device
 * id, the Firebase token, the device name and, when required, the credentials.
 * ProvisionPushDeviceTask sends the request to the endpoint derived from mServer. Its listener
 * either shows the error on the relevant field and re-enables the inputs, or closes the dialog and
 * saves a PushAccountItem through PushTokenDbHelper. mServer, mDeviceId and mRequireAuthentication
 * are shared by the view setup, the click handler and these callbacks.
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

import com.google.firebase.iid.FirebaseInstanceId;
import com.jaredrummler.android.device.DeviceName;
import com.evlatia.authenticator.R;
import com.evlatia.authenticator.push.application.AuthenticatorApp;
import com.evlatia.authenticator.push.db.PushTokenDbHelper;
import com.evlatia.authenticator.push.model.PushAccountItem;
import com.evlatia.authenticator.push.model.PushProvisionRequest;
import com.evlatia.authenticator.push.model.PushProvisionResponse;
import com.evlatia.authenticator.push.task.ProvisionPushDeviceTask;
import com.evlatia.fido.u2f.server.U2fServerCode;

/**
 * Registers this device for push with mServer, then stores the returned account locally. Call the
 * setters before the dialog is shown, because onCreateView and the save click read them; their
 * values are kept in the saved state when the system re-creates the dialog.
 */
public class ProvisionPushDeviceDialogFragment extends DialogFragment {
    private final static String TAG = "AddPushAcctDlgFrag";

    private String mServer;
    private String mDeviceId;
    private boolean mRequireAuthentication = false;

    private TextView mDeviceIdTextView;
    private EditText mUsernameEditText;
    private EditText mPasswordEditText;
    private EditText mDeviceNameEditText;
    private Button mSaveButton;

    public ProvisionPushDeviceDialogFragment() {
    }

    public void setServer(String server) {
        mServer = server;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setRequireAuthentication(boolean requireAuthentication) {
        mRequireAuthentication = requireAuthentication;
    }

    /**
     * The username and password fields are toggled only when authentication is required, because
     * otherwise they are hidden.
     */
    private void enable( ) {
        if (mRequireAuthentication) {
            mUsernameEditText.setEnabled(true);
            mPasswordEditText.setEnabled(true);
        }

        mDeviceNameEditText.setEnabled(true);
        mSaveButton.setEnabled(true);
    }

    private void disable( ) {
        if (mRequireAuthentication) {
            mUsernameEditText.setEnabled(false);
            mPasswordEditText.setEnabled(false);
        }

        mDeviceNameEditText.setEnabled(false);
        mSaveButton.setEnabled(false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back at the start of onCreateView.
        outState.putString("server", mServer);
        outState.putString("deviceId", mDeviceId);
        outState.putBoolean("requireAuthentication", mRequireAuthentication);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Restored before inflating because the device id text and field visibility depend on
        // these values. On first creation the bundle is null, so the values from the setters
        // stand.
        if (savedInstanceState != null) {
            mServer = savedInstanceState.getString("server");
            mDeviceId = savedInstanceState.getString("deviceId");
            mRequireAuthentication = savedInstanceState.getBoolean("requireAuthentication");
        }
        View view = inflater.inflate(R.layout.provision_push_device_dialog_fragment, container);

        mDeviceIdTextView = (TextView) view.findViewById(R.id.device_id);
        mUsernameEditText = (EditText) view.findViewById(R.id.username);
        mPasswordEditText = (EditText) view.findViewById(R.id.password);
        mDeviceNameEditText = (EditText) view.findViewById(R.id.device_name);
        mSaveButton = (Button) view.findViewById(R.id.save_button);

        mDeviceIdTextView.setText(mDeviceId);
        // Pre-fills a readable model name from the DeviceName library, which the user may edit
        // before saving.
        mDeviceNameEditText.setText(DeviceName.getDeviceName());

        // Hidden fields still exist and are read on save, but their text is only put into the
        // request when authentication is required.
        if (!mRequireAuthentication) {
            mUsernameEditText.setVisibility(View.GONE);
            mPasswordEditText.setVisibility(View.GONE);
        }

        enable();

        view.findViewById(R.id.save_button).setOnClickListener(saveButton -> {
            disable();

            String username = mUsernameEditText.getText().toString();
            String password = mPasswordEditText.getText().toString();
            String deviceName = mDeviceNameEditText.getText().toString();

            mUsernameEditText.setError(null);
            mPasswordEditText.setError(null);
            mDeviceNameEditText.setError(null);

            // All failing fields get an error, but checks run in the order password, username,
            // device name, so the last failure wins the focus. For example, if both username and
            // device name are empty, focus goes to the device name.
            boolean cancel = false;
            View focusView = null;

            if (mRequireAuthentication) {
                // Check for a valid password.
                if (TextUtils.isEmpty(password)) {
                    mPasswordEditText.setError(getString(R.string.error_password_required));
                    focusView = mPasswordEditText;
                    cancel = true;
                }

                // Check for a valid username.
                if (TextUtils.isEmpty(username)) {
                    mUsernameEditText.setError(getString(R.string.error_username_required));
                    focusView = mUsernameEditText;
                    cancel = true;
                }
            }

            // Check for a valid device name.
            if (TextUtils.isEmpty(deviceName)) {
                mDeviceNameEditText.setError(getString(R.string.error_device_name_required));
                focusView = mDeviceNameEditText;
                cancel = true;
            }

            if (!cancel) {
                PushProvisionRequest provisionRequest = new PushProvisionRequest();
                provisionRequest.setDeviceId(mDeviceId);
                // Includes the current Firebase registration token so the server can address
                // pushes to this device.
                provisionRequest.setToken(FirebaseInstanceId.getInstance().getToken());
                provisionRequest.setDeviceName(deviceName);

                if (mRequireAuthentication) {
                    provisionRequest.setUsername(username);
                    provisionRequest.setPassword(password);
                }

                ProvisionPushDeviceTask.runTask(new ProvisionPushDeviceTask.ProvisionPushDeviceTaskListener() {
                    @Override
                    public void onTaskSuccess(PushProvisionResponse result) {
                        saveAccount(result);
                    }

                    @Override
                    public void onTaskError(String message, int errorCode) {
                        // A partner login failure is shown as a credential error on the password
                        // field, with the text selected for retyping. Any other failure is shown
                        // on the device-name field, with the server message and code formatted
                        // into the text.
                        if (errorCode == U2fServerCode.PartnerUserLoginFailed) {
                            mPasswordEditText.setError(mPasswordEditText.getContext().getString(R.string.invalid_username_password));
                            mPasswordEditText.requestFocus();
                            mPasswordEditText.selectAll();
                            enable();


                        } else {
                            mDeviceNameEditText.setError(mDeviceNameEditText.getContext().getString(R.string.error_storing_device_token, message, errorCode));
                            mDeviceNameEditText.requestFocus();
                            enable();
                        }
                    }

                    // Merges the server's reply (username, provision token, tenant account) with
                    // the local settings (authentication flag, server, device id). The record is
                    // saved even when the fragment is no longer added.
                    private void saveAccount(PushProvisionResponse result) {
                        // A dialog re-created after a rotation stays open. In the background the
                        // state is already saved, so the dismiss is not kept in it.
                        if (isAdded()) {
                            ProvisionPushDeviceDialogFragment.this.dismissAllowingStateLoss();
                        }

                        PushAccountItem item = new PushAccountItem();
                        item.setUsername(result.getUsername());
                        item.setProvisionToken(result.getProvisionToken());
                        item.setRequireAuthentication(mRequireAuthentication);
                        item.setServer(mServer);
                        item.setTenantAccount(result.getAccount());
                        item.setDeviceId(mDeviceId);

                        PushTokenDbHelper.save(item);
                    }
                }, AuthenticatorApp.getRestEndpoint(mServer), provisionRequest);
            } else {
                // focusView is always non-null here, because every check that sets cancel also
                // sets it.
                enable();
                focusView.requestFocus();
            }
        });

        // Cancelling only closes the dialog; nothing is sent or saved.
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ProvisionPushDeviceDialogFragment.this.dismiss();
            }
        });

        // Focus starts on the username field, and the window is asked to show the soft keyboard,
        // even when that field is hidden.
        mUsernameEditText.requestFocus();
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        return view;
    }
}
