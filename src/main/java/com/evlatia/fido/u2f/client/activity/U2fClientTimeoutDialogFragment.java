/*
 * Asks whether a timed-out register or sign request should run again. newInstance stores the kind
 * of request in the arguments and the listener as the target fragment. onCreateDialog reads both
 * back when the dialog is built, including after re-creation, so both the choice of message and
 * the retry call survive.
 */
package com.evlatia.fido.u2f.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.evlatia.fido.u2f.client.R;

/**
 * Shown when a request times out without cancelOnTimeout: Retry runs the request again, Cancel
 * ends the client with RESULT_CANCELED. The listener is the retained fragment that shows it, kept
 * as the target fragment so that it survives the dialog's re-creation.
 */
public class U2fClientTimeoutDialogFragment extends DialogFragment {

    public interface RetryListener {
        void onRetry();
    }

    private static final String ARG_IS_AUTHENTICATE = "isAuthenticate";

    /**
     * The bound T extends Fragment & RetryListener guarantees that the later cast of
     * getTargetFragment to RetryListener holds for any caller of this method.
     */
    public static <T extends Fragment & RetryListener> U2fClientTimeoutDialogFragment newInstance(boolean isAuthenticate, T retryListener) {
        U2fClientTimeoutDialogFragment fragment = new U2fClientTimeoutDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_AUTHENTICATE, isAuthenticate);
        fragment.setArguments(args);
        fragment.setTargetFragment(retryListener, 0);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable, so Back or a touch outside cannot dismiss it, and one of the two buttons
        // always decides.
        setCancelable(false);
        boolean isAuthenticate = getArguments().getBoolean(ARG_IS_AUTHENTICATE);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.fido_timeout_title)
                .setMessage(isAuthenticate ? R.string.fido_sign_timed_out : R.string.fido_register_timed_out)
                .setPositiveButton(R.string.fido_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((RetryListener) getTargetFragment()).onRetry();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the hosting activity directly, so the request ends without any
                        // call on the listener.
                        getActivity().finish();
                    }
                })
                .create();
    }
}
