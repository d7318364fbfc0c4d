/*
 * Base fragment for a U2F client screen: it builds the set of security-key transports enabled in
 * preferences, starts and stops them together with a countdown progress bar, and runs one
 * background request task per key the transports report. Transports call back through
 * U2fClientTransport.Callback to add or remove keys in the list adapter and to start request
 * tasks; all these share mU2fRequest, the adapter and the task list. Subclasses must set
 * mU2fRequest, mTimeoutMs, mCountdownTimerValue, the progress bar and the adapter, and call
 * initU2fClientTransportList, before startU2fClientTransports. The timer's expiry hands control to
 * the subclass through onTimeout, and setResultAndFinish ends the activity.
 */
package com.evlatia.fido.u2f.client.activity;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.evlatia.fido.u2f.client.Request;
import com.evlatia.fido.u2f.client.U2fClientTransport;
import com.evlatia.fido.u2f.client.U2fDeviceTransport;
import com.evlatia.fido.u2f.client.ble.U2fBleClientTransport;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKeyAdapter;
import com.evlatia.fido.u2f.client.nfc.U2fNfcClientTransport;
import com.evlatia.fido.u2f.client.settings.U2fClientSettings;
import com.evlatia.fido.u2f.client.usb.U2fUsbClientTransport;
import com.evlatia.fido.u2f.client.virtual.U2fVirtualClientTransport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Every Android lifecycle callback here calls super first and then an empty doOn hook, so
 * subclasses override the hooks and never skip the framework call.
 */
@Keep // prevent from removing item in proguard
public abstract class U2fClientFragmentBase extends Fragment
        implements U2fClientTimeoutDialogFragment.RetryListener, U2fClientTransport.Callback {

    private static final String TAG = "U2fClientFragmentBase";

    public static final int TIMEOUT_SECONDS_DEFAULT_VALUE = 60;
    private static final String STATE_COUNTDOWN_TIMER = "COUNTDOWN_TIMER";

    protected List<U2fClientTransport> mU2fClientTransportList;
    protected CountDownTimer mCountDownTimer = null;
    protected ProgressBar mCountdownTimerProgress;
    protected Button mCancelButton;
    /**
     * Milliseconds left on the countdown; it is kept between stop and start so a restarted timer
     * resumes instead of starting over.
     */
    protected long mCountdownTimerValue;
    protected Request mU2fRequest;
    protected int mTimeoutMs;
    protected U2fSecurityKeyAdapter mSecurityKeyAdapter;
    /**
     * Every started request task is kept here so stopU2fRequestTasks can stop them all; the list
     * is emptied only there.
     */
    protected final List<U2fRequestTask> mU2fRequestTaskList = new ArrayList<>();

    /**
     * Guards start and stop so repeated calls neither start transports twice nor stop them when
     * already stopped.
     */
    private boolean mMonitoringTransports = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the transports, running tasks and timer alive across
        // configuration changes such as rotation.
        setRetainInstance(true);
        doOnCreate(savedInstanceState);
    }

    @SuppressWarnings("unused")
    protected void doOnCreate(Bundle savedInstanceState) {
        // To Override
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return doOnCreateView(inflater, container, savedInstanceState);
    }

    @SuppressWarnings("unused")
    protected View doOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // To Override
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        doOnStart();
    }

    protected void doOnStart() {
        // To Override
    }

    @Override
    public void onResume() {
        Log.v(TAG, "onResume([]): START: " + U2fClientFragmentBase.this);
        super.onResume();
        doOnResume();
    }

    protected void doOnResume() {
        // To override
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: START");
        super.onPause();
        doOnPause();
    }

    protected void doOnPause() {
        // To override
    }

    @Override
    public void onStop() {
        super.onStop();
        doOnStop();
    }

    protected void doOnStop() {
        // To override
    }

    protected void verifyCallingActivityFacetId() {
        // The calling activity and package are known only when the activity was started for a
        // result; otherwise both are null and the facet id below is null too.
        ComponentName callingActivity = getActivity().getCallingActivity();

        Log.d(TAG, "verifyCallingActivityFacetId: callingActivity: " + callingActivity);

        String callingPackageName = getActivity().getCallingPackage();
        Log.d(TAG, "verifyCallingActivityFacetId: callingPackageName: " + callingPackageName);

        // The result is only logged; nothing is compared or rejected here.
        String facetId = getFacetIdList(getActivity(), callingPackageName);
        Log.d(TAG, "verifyCallingActivityFacetId: facetId: " + facetId);
    }

    /**
     * Builds an id from the SHA-1 hash of the first signing certificate of the given package; it
     * returns null when the package name is null or when lookup, certificate parsing or hashing
     * fails.
     */
    protected String getFacetIdList(Context aContext, String callingPackageName) {

        String lFacetId = null;

        Log.v(TAG, "getFacetID([aContext, callingPackageName]): START");

        if (callingPackageName != null) {
            try {
                PackageManager lPackageManager = aContext.getPackageManager();
                PackageInfo lPackageInfo = lPackageManager.getPackageInfo(callingPackageName, PackageManager.GET_SIGNATURES);
                // Only the first signature is used, so a package with several signers yields an id
                // for that one alone.
                byte[] lCertificateBytes = lPackageInfo.signatures[0].toByteArray();

                InputStream lCertificateStream = new ByteArrayInputStream(lCertificateBytes);

                CertificateFactory lCertificateFactory = CertificateFactory.getInstance("X509");
                X509Certificate lCertificate = (X509Certificate) lCertificateFactory.generateCertificate(lCertificateStream);

                MessageDigest lDigest = MessageDigest.getInstance("SHA1");
                byte[] lCertificateDigestBytes = lDigest.digest(lCertificate.getEncoded());

                // A 20-byte SHA-1 digest encodes to 28 Base64 characters with one padding sign;
                // NO_PADDING drops it, leaving 27 characters, and NO_WRAP keeps them on one line.
                lFacetId = "android:apk-key-hash:" + Base64.encodeToString(lCertificateDigestBytes, Base64.NO_PADDING | Base64.NO_WRAP);
            } catch (PackageManager.NameNotFoundException | CertificateException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return lFacetId;
    }

    protected abstract SharedPreferences getU2fClientPreferences();

    /**
     * Rebuilds the list from scratch, so a second call drops the earlier transport objects without
     * stopping them.
     */
    protected void initU2fClientTransportList() {

        mU2fClientTransportList = new ArrayList<>();

        SharedPreferences lSharedPref = getU2fClientPreferences();

        // Each transport is on when its preference is missing, and the add order (virtual, NFC,
        // USB, BLE) is the order they are started and stopped in.
        if (lSharedPref.getBoolean(U2fClientSettings.KEY_USE_VIRTUAL_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fVirtualClientTransport(this));
        }

        if (lSharedPref.getBoolean(U2fClientSettings.KEY_USE_NFC_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fNfcClientTransport(this));
        }

        if (lSharedPref.getBoolean(U2fClientSettings.KEY_USE_USB_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fUsbClientTransport(this));
        }

        if (lSharedPref.getBoolean(U2fClientSettings.KEY_USE_BLE_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fBleClientTransport(this));
        }
    }

    @Override
    public void startU2fRequestTask(U2fDeviceTransport aU2fDeviceTransport, U2fSecurityKey aU2fSecurityKey) {

        Log.v(TAG, "startU2fRequestTask([u2fDeviceTransport, u2fSecurityKey]): START");

        // perform operation on another thread
        U2fRequestTask lU2fRequestTask = new U2fRequestTask(aU2fDeviceTransport,
                aU2fSecurityKey, mU2fRequest, getU2fRequestTaskCallback());

        // The thread pool lets tasks for several keys run at once rather than one after another on
        // the serial default executor.
        lU2fRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mU2fRequestTaskList.add(lU2fRequestTask);
    }

    @Override
    public void addSecurityKeyToList(U2fSecurityKey u2fSecurityKey) {
        // Transports may report from background threads, and the adapter must be changed on the UI
        // thread, so each change is posted there.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSecurityKeyAdapter.append(u2fSecurityKey);
            }
        });
    }

    @Override
    public void removeSecurityKeyFromList(U2fSecurityKey u2fSecurityKey) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSecurityKeyAdapter.remove(u2fSecurityKey);
            }
        });
    }

    protected void startU2fClientTransports() {

        Log.v(TAG, "startU2fClientTransports([]): START");

        if (!mMonitoringTransports) {
            mMonitoringTransports = true;

            for (U2fClientTransport lU2fClientTransport : mU2fClientTransportList) {
                lU2fClientTransport.start();
            }

            startCountdownTimer();
        }
    }

    protected void stopU2fClientTransports() {

        Log.v(TAG, "stopU2fClientTransports([]): START");

        if (mMonitoringTransports) {
            mMonitoringTransports = false;

            for (U2fClientTransport lU2fClientTransport : mU2fClientTransportList) {
                lU2fClientTransport.stop();
            }

            // Found keys are cleared because they must be rediscovered once the transports
            // restart.
            mSecurityKeyAdapter.clear();

            stopCountdownTimer();
        }
    }

    protected void stopU2fRequestTasks() {

        Log.v(TAG, "stopU2fRequestTasks([]): START");

        for (U2fRequestTask lU2fRequestTask : mU2fRequestTaskList) {
            lU2fRequestTask.stop();
        }

        mU2fRequestTaskList.clear();
    }

    @Override
    public void setResultAndFinish(int aResultCode) {
        setResultAndFinish(aResultCode, null);
    }

    public void setResultAndFinish(int aResultCode, Intent aIntent) {

        Log.v(TAG, "setResultAndFinish([result, intent]): START");

        // if not timeout then stop the request tasks and the timer
        if (aResultCode != 2) {
            stopU2fRequestTasks();
            stopCountdownTimer();
        }

        getActivity().setResult(aResultCode, aIntent);

        getActivity().finish();

        // on timeout kill the process
        if (aResultCode == 2) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    protected abstract U2fRequestTask.Callback getU2fRequestTaskCallback();

    @Override
    public void onRetry() {

        Log.v(TAG, "onRetry([]): START");

        // Retry only restarts the transports and timer; the timer starts again from the full
        // timeout because onFinish reset the remaining time.
        startU2fClientTransports();
    }

    protected abstract void onTimeout();

    private void startCountdownTimer() {

        Log.v(TAG, "startCountdownTimer([]): START");

        // The bar's maximum is the full timeout while the timer runs from the remaining time: with
        // a 60000 ms timeout and 25000 ms left after a stop, the bar restarts at 25000 of 60000.
        mCountdownTimerProgress.setMax(mTimeoutMs);

        // Ticks come every 200 ms, which sets how smoothly the bar moves and how current
        // mCountdownTimerValue is when the timer is stopped.
        mCountDownTimer = new CountDownTimer(mCountdownTimerValue, 200) {

            @Override
            public void onTick(long millisUntilFinished) {
                mCountdownTimerValue = millisUntilFinished;
                mCountdownTimerProgress.setProgress((int) millisUntilFinished);
            }

            @Override
            public void onFinish() {
                Log.v(TAG, "mCountDownTimer.onFinish([]): START");

                mCountdownTimerProgress.setProgress(0);
                // Resets to the full timeout so the next start, for example after a retry, counts
                // the whole period again.
                mCountdownTimerValue = mTimeoutMs;
                mCountDownTimer = null;

                onTimeout();
            }
        }.start();
    }

    private void stopCountdownTimer() {
        if (mCountDownTimer != null) {
            // The field keeps the cancelled timer, and mCountdownTimerValue keeps the last tick's
            // value, so the next start begins from that remaining time.
            mCountDownTimer.cancel();
        }
    }
}
