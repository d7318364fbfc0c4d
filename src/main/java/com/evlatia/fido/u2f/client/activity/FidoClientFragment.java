/*
 * Runs one FIDO U2F request inside the client screen. When the view is created, the request JSON
 * and cancel flag are read from the hosting activity's intent. On start, the countdown is reset,
 * transports are built from the shared preferences and started, and a connectivity receiver is
 * registered. Pause stops the transports; stop clears the key list, drops the transport list and
 * unregisters the receiver, so each start builds everything again. A request task's success, the
 * cancel button and the timeout all end in setResultAndFinish, which stops the remaining work and
 * finishes the activity with the result.
 */
package com.evlatia.fido.u2f.client.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Keep;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.Request;
import com.evlatia.fido.u2f.client.U2fClientIntent;
import com.evlatia.fido.u2f.client.U2fClientTransport;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKeyAdapter;
import com.evlatia.fido.u2f.task.ObtainU2fRequestTask;

@Keep
public class FidoClientFragment extends U2fClientFragmentBase {

    private static final String TAG = "U2fLockScreenFragment";

    protected boolean mCancelOnTimeout = false;

    private ObtainU2fRequestTask mObtainU2fSignRequestTask = null;

    private String mSessionToken = null;

    private SharedPreferences mU2fClientPrefs = null;

    private View mFidoClientView;

    private TextView mMessageView;

    /**
     * Success from a request task finishes with RESULT_OK and the task's response intent; the
     * resultOk argument itself is not read.
     */
    U2fRequestTask.Callback mU2fRequestTaskCallback = new U2fRequestTask.Callback() {
        @Override
        public void onSuccess(int resultOk, Intent responseIntent) {
            Log.v(TAG, "U2fRequestTask.Callback.onSuccess([resultOk, responseIntent]): START");
            setResultAndFinish(Activity.RESULT_OK, responseIntent);
        }
    };


    /**
     * Resets the remaining time to the full timeout, e.g. 30 seconds gives 30000 ms. It then
     * builds a new transport list, lets each transport draw its state and starts them.
     */
    private void startTransports() {
        mCountdownTimerValue = mTimeoutMs = (mU2fRequest.getTimeoutSeconds() * 1000);

        mMessageView.setText(R.string.activate_security_key_unlock);

        initU2fClientTransportList();
        for (U2fClientTransport transport : mU2fClientTransportList) {
            transport.updateUi();
        }
        startU2fClientTransports();
    }

    @Override
    protected View doOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.v(TAG, "doOnCreateView([inflater, container, savedInstanceState]): START");

        // Kept in a field so getU2fClientPreferences can hand it to the transport setup later.
        mU2fClientPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());


        mFidoClientView = inflater.inflate(R.layout.fido_client_fragment, container, false);

        mMessageView = (TextView) mFidoClientView.findViewById(R.id.fido_client_message);

        if (mFidoClientView != null) {
            mCountdownTimerProgress = (ProgressBar) mFidoClientView.findViewById(R.id.countdown_timer);

            mCancelButton = (Button) mFidoClientView.findViewById(R.id.cancel_u2f_action_button);
            // Cancel ends the request with RESULT_CANCELED, which also stops transports, tasks and
            // the countdown.
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResultAndFinish(Activity.RESULT_CANCELED);
                }
            });

            // mSecurityKeyAdapter backs this list of keys and starts scrolled to the top; doOnStop
            // clears it.
            RecyclerView securityKeyListView = (RecyclerView) mFidoClientView.findViewById(R.id.security_key_list);
            LinearLayoutManager securityKetListLayoutManager = new LinearLayoutManager(getActivity());
            securityKetListLayoutManager.scrollToPosition(0);
            securityKeyListView.setLayoutManager(securityKetListLayoutManager);
            mSecurityKeyAdapter = new U2fSecurityKeyAdapter();
            securityKeyListView.setAdapter(mSecurityKeyAdapter);

        }

        // The request is parsed after the views exist and before doOnStart, which needs
        // mU2fRequest and the timeout.
        initIntentExtras();

        return mFidoClientView;
    }

    private void initIntentExtras() {

        Log.v(TAG, "initIntentExtras([]): START");

        // The request travels as JSON in the hosting activity's intent extras, not in fragment
        // arguments.
        Bundle extras = getActivity().getIntent().getExtras();

        mCancelOnTimeout = extras.getBoolean(U2fClientIntent.EXTRA_CANCEL_ON_TIMEOUT, false);

        String requestJson = extras.getString(U2fClientIntent.EXTRA_FIDO_U2F_JSON_REQUEST);

        Log.d(TAG, "initIntentExtras: requestJson: " + requestJson);

        // Gson maps the JSON onto Request; fields missing from the JSON keep their Java defaults.
        mU2fRequest = new Gson().fromJson(requestJson, Request.class);

        // A zero timeout falls back to TIMEOUT_SECONDS_DEFAULT_VALUE, so the countdown never
        // starts at 0 ms.
        if (mU2fRequest.getTimeoutSeconds() == 0) {
            mU2fRequest.setTimeoutSeconds(TIMEOUT_SECONDS_DEFAULT_VALUE);
        }

        // Seconds become milliseconds, e.g. 45 becomes 45000; the same value seeds the remaining
        // time.
        mCountdownTimerValue = mTimeoutMs = (mU2fRequest.getTimeoutSeconds() * 1000);

        Log.d(TAG, "initIntentExtras: mCountdownTimerValue: " + mCountdownTimerValue);

    }


    @Override
    protected void doOnStart() {
        Log.v(TAG, "doOnStart([]): START");
        // Max 1 and progress 1 draw the bar full before the transports and countdown start.
        mCountdownTimerProgress.setMax(1);
        mCountdownTimerProgress.setProgress(1);

        startTransports();

        // Only connectivity changes are received. The receiver is unregistered in doOnStop, so
        // these two calls must stay paired.
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(mNetworkConnectivityReceiver, intentFilter);

    }

    @Override
    protected void doOnResume() {
        Log.v(TAG, "doOnResume([]): START");
    }

    @Override
    protected void doOnPause() {
        Log.v(TAG, "doOnPause: START");
        // Transports are stopped on each pause; they are started again in doOnStart.
        stopU2fClientTransports();

    }

    @Override
    protected void doOnStop() {
        Log.v(TAG, "doOnStop([]): START");

        // The key list is emptied and the transport list dropped, so the next doOnStart builds new
        // transport objects.
        if (mSecurityKeyAdapter != null) {
            mSecurityKeyAdapter.clear();
        }

        if (mU2fClientTransportList != null) {
            mU2fClientTransportList.clear();

            mU2fClientTransportList = null;
        }


        getActivity().unregisterReceiver(mNetworkConnectivityReceiver);
    }

    @Override
    protected SharedPreferences getU2fClientPreferences() {
        return mU2fClientPrefs;
    }

    public void u2fSignSuccess() {
        Log.v(TAG, "u2fSignSuccess([]): START");
    }

    /**
     * Returns true only when the active network is connected or connecting.
     */
    private boolean isNetworkConnected() {
        Log.v(TAG, "isNetworkConnected([]): START");

        final ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }


    /**
     * Logs each connectivity broadcast's flag and text extras and its network type; it changes no
     * state.
     */
    private final BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                Log.d(TAG, "onReceive: EXTRA_IS_FAILOVER: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, true));
                Log.d(TAG, "onReceive: EXTRA_NO_CONNECTIVITY: " + intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
                Log.d(TAG, "onReceive: EXTRA_EXTRA_INFO: " + intent.getStringExtra(ConnectivityManager.EXTRA_EXTRA_INFO));
                Log.d(TAG, "onReceive: EXTRA_REASON: " + intent.getStringExtra(ConnectivityManager.EXTRA_REASON));

                // This is -1 when the extra is absent, which ends in the default branch, as does
                // any type not listed.
                int networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);

                switch (networkType) {
                    case ConnectivityManager.TYPE_BLUETOOTH: {
                        Log.d(TAG, "onReceive: TYPE_BLUETOOTH");
                        break;
                    }
                    case ConnectivityManager.TYPE_DUMMY: {
                        Log.d(TAG, "onReceive: TYPE_DUMMY");
                        break;
                    }
                    case ConnectivityManager.TYPE_ETHERNET: {
                        Log.d(TAG, "onReceive: TYPE_ETHERNET");
                        break;
                    }
                    case ConnectivityManager.TYPE_MOBILE: {
                        Log.d(TAG, "onReceive: TYPE_MOBILE");
                        break;
                    }
                    case ConnectivityManager.TYPE_MOBILE_DUN: {
                        Log.d(TAG, "onReceive: TYPE_MOBILE_DUN");
                        break;
                    }
                    case ConnectivityManager.TYPE_VPN: {
                        Log.d(TAG, "onReceive: TYPE_VPN");
                        break;
                    }
                    case ConnectivityManager.TYPE_WIFI: {
                        Log.d(TAG, "onReceive: TYPE_WIFI");
                        break;
                    }
                    case ConnectivityManager.TYPE_WIMAX: {
                        Log.d(TAG, "onReceive: TYPE_WIMAX");
                        break;
                    }
                    default: {
                        Log.d(TAG, "onReceive: TYPE_UNKOWN");
                    }
                }
            }

        }
    };


    @Override
    public U2fRequestTask.Callback getU2fRequestTaskCallback() {
        Log.v(TAG, "getU2fRequestTaskCallback([]): START");
        return mU2fRequestTaskCallback;
    }

    @Override
    public void setResultAndFinish(int resultCode) {
        setResultAndFinish(resultCode, null);
    }

    @Override
    public void setResultAndFinish(int resultCode, Intent data) {
        Log.v(TAG, "setResultAndFinish([result, intent]): START");

        if (resultCode != 2) {
            stopU2fClientTransports();
            stopU2fRequestTasks();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
        }

        getActivity().setResult(resultCode, data);

        getActivity().finish();
    }


    @Override
    protected void onTimeout() {
        Log.v(TAG, "onTimeout([]): START");

        stopU2fClientTransports();
        stopU2fRequestTasks();

        if (mCancelOnTimeout) {
            setResultAndFinish(Activity.RESULT_CANCELED);
        } else {
            U2fClientTimeoutDialogFragment.newInstance(mU2fRequest.isAuthenticate(), this).show(getFragmentManager(), "U2fClientTimeoutDialogFragment");
        }
    }

}
