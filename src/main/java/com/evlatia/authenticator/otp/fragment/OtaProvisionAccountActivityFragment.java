/*
 * A form that fetches an otpauth URL for a device id from a provisioning server. Download disables
 * its button, shows a status line naming the device id and runs OtpProvisionTask with the server
 * field's text and an OtpProvisionRequest. On success the button is re-enabled and the URL goes to
 * addToken. On error the button is re-enabled and the status shows the message with its code.
 * addToken is protected so that subclasses can deliver the URL another way.
 */
package com.evlatia.authenticator.otp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evlatia.authenticator.R;
import com.evlatia.authenticator.otp.model.OtpProvisionRequest;
import com.evlatia.authenticator.otp.task.OtpProvisionTask;

import java.util.Locale;

public class OtaProvisionAccountActivityFragment extends Fragment {

    private static final String TAG = "OtaProvisionAccount";

    private EditText mServerNameEditText;

    private EditText mDeviceIdEditText;

    private TextView mStatus;

    private Button mDownloadButton;

    public OtaProvisionAccountActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ota_provision_account, container, false);

        mServerNameEditText = (EditText) view.findViewById(R.id.server_name);
        mDeviceIdEditText = (EditText) view.findViewById(R.id.device_id);
        mStatus = (TextView) view.findViewById(R.id.status_message);

        mDownloadButton = (Button) view.findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                download();
            }
        });

        // The server field is prefilled on every view creation. Whatever the field holds when
        // Download is tapped is the server that is used.
        mServerNameEditText.setText("sandbox.authserver.example");

        return view;
    }

    private void download() {
        // The button stays disabled until a success or error callback re-enables it, so repeated
        // taps cannot start overlapping requests.
        mDownloadButton.setEnabled(false);

        final String deviceId = mDeviceIdEditText.getText().toString();

        // The downloading string resource is a format whose placeholder receives the device id.
        mStatus.setText(String.format(getString(R.string.downloading), deviceId));

        final OtpProvisionRequest otpProvisionRequest = new OtpProvisionRequest(deviceId);

        // Both the server name and the device id are read once, at tap time. Edits made while the
        // task runs do not affect the request.
        OtpProvisionTask.runTask(new OtpProvisionTask.OtpProvisionTaskListener() {
            @Override
            public void onTaskSuccess(String otpauthUrl) {
                Log.v(TAG, "onTaskSuccess(): START");
                mDownloadButton.setEnabled(true);
                addToken(otpauthUrl);
            }

            @Override
            public void onTaskError(String errorMessage, int errorCode) {
                mDownloadButton.setEnabled(true);
                // For example, the message "Not found" with code 404 is shown as "Not found
                // (404)".
                mStatus.setText(String.format(Locale.getDefault(), "%s (%d)", errorMessage, errorCode));
            }
        }, mServerNameEditText.getText().toString(), otpProvisionRequest);
    }

    /**
     * Relaunches the parent activity with the URL in the "otpauthUrl" extra. If the activity has
     * no parent intent, or the form was left or re-created meanwhile, the URL is dropped.
     */
    protected void addToken(String otpauthUrl) {
        if (getActivity() == null) {
            return;
        }
        Intent parentIntent = getActivity().getParentActivityIntent();
        if (parentIntent != null) {
            parentIntent.putExtra("otpauthUrl", otpauthUrl);
            startActivity(parentIntent);
        }
    }

}
