/*
 * Base activity for a U2F client screen that finds security keys over several transports and sends
 * one request to them. Subclasses supply the lifecycle hooks, preferences, request-task callback
 * and timeout handling. This class picks transports from the preferences and starts them together
 * with a countdown. As the transports' callback, it shows found keys and starts one request task
 * per key. The countdown's end calls onTimeout, onRetry starts transports and countdown again, and
 * setResultAndFinish either sends the outcome to a configured service or sets the activity result.
 */
package com.evlatia.fido.u2f.client.activity;

import android.app.Activity;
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
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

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

@Keep
public abstract class U2fClientActivityBase extends Activity implements U2fClientTimeoutDialogFragment.RetryListener, U2fClientTransport.Callback {

    private static final String TAG = "U2fClientActivityBase";

    public static final int TIMEOUT_SECONDS_DEFAULT_VALUE = 60;

    public static final int RESULT_TIMEOUT = Activity.RESULT_FIRST_USER; // Activity.RESULT_FIRST_USER = 1;

    /**
     * Bundle key for the remaining countdown milliseconds, saved and restored across recreation.
     */
    private static final String STATE_COUNTDOWN_TIMER = "COUNTDOWN_TIMER";

    protected U2fSecurityKeyAdapter mSecurityKeyAdapter;

    protected TextView mInstructionMessageView;

    protected CountDownTimer mCountDownTimer = null;

    protected ProgressBar mCountdownTimerProgress;

    /**
     * Remaining countdown in ms. It is updated on each tick, saved with the instance state and
     * reset to mTimeoutMs when the countdown ends.
     */
    protected long mCountdownTimerValue;

    protected List<U2fClientTransport> mU2fClientTransportList;

    /**
     * Holds every started request task, so stopU2fRequestTasks can stop them all.
     */
    protected final List<U2fRequestTask> mU2fRequestTaskList = new ArrayList<>();

    /**
     * Guard that makes starting and stopping the transports run once each; a second start, e.g.
     * onRetry while running, does nothing.
     */
    private boolean mMonitoringTransports = false;

    protected Request mU2fRequest;

    protected boolean mCancelOnTimeout = false;

    protected int mTimeoutMs;

    /**
     * When package, class and action are all set, setResultAndFinish sends the outcome to that
     * service instead of setting the activity result.
     */
    protected String mResponsePackageName = null;

    protected String mResponseClassName = null;

    protected String mResponseAction = null;

    protected String mResponseCancelAction = null;

    protected Button mCancelButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate([savedInstanceState]): START");
        super.onCreate(savedInstanceState);

        doOnCreate();

    }


    @Override
    protected void onResume() {
        Log.v(TAG, "onResume([]): START: " + this);

        super.onResume();

        doOnResume();

    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause: START");

        super.onPause();

        doOnPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.v(TAG, "onSaveInstanceState([outState]): START");

        outState.putLong(STATE_COUNTDOWN_TIMER, mCountdownTimerValue);

        super.onSaveInstanceState(outState);


    }


    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        Log.v(TAG, "onRestoreInstanceState([savedInstanceState]): START");

        // Restoring the remaining time lets the next countdown resume from it. For example, with
        // 60000 ms total and 22000 left, the bar restarts at about a third full.
        mCountdownTimerValue = savedInstanceState.getLong(STATE_COUNTDOWN_TIMER);

        super.onRestoreInstanceState(savedInstanceState);


    }

    /**
     * Works out the caller's facet id and only logs it; nothing is rejected here.
     * getCallingActivity and getCallingPackage are null unless the activity was started for a
     * result.
     */
    protected void verifyCallingActivityFacetId() {
        ComponentName callingActivity = getCallingActivity();

        Log.d(TAG, "verifyCallingActivityFacetId: callingActivity: " + callingActivity);

        String callingPackageName = getCallingPackage();

        Log.d(TAG, "verifyCallingActivityFacetId: callingPackageName: " + callingPackageName);

        String facetId = getFacetIdList(this, callingPackageName);

        Log.d(TAG, "verifyCallingActivityFacetId: facetId: " + facetId);
    }

    /**
     * Builds a facet id from the first signing certificate: SHA-1 over the encoded X.509
     * certificate, Base64 without padding or line breaks, after the android:apk-key-hash: prefix.
     * The 20-byte digest gives 27 characters. Returns null for a null package or when lookup,
     * parsing or hashing fails.
     */
    protected String getFacetIdList(Context context, String callingPackageName) {
        String facetId = null;

        Log.v(TAG, "getFacetID([aContext, callingPackageName]): START");

        if (callingPackageName != null) {
            PackageInfo pi = null;
            byte[] cert;

            try {
                pi = context.getPackageManager().getPackageInfo(callingPackageName, PackageManager.GET_SIGNATURES);

                cert = pi.signatures[0].toByteArray();
                InputStream input = new ByteArrayInputStream(cert);
                CertificateFactory cf = CertificateFactory.getInstance("X509");
                X509Certificate c = (X509Certificate) cf.generateCertificate(input);
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] publicKey = md.digest(c.getEncoded());

                facetId = "android:apk-key-hash:" + Base64.encodeToString(publicKey, Base64.NO_PADDING | Base64.NO_WRAP);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        return facetId;
    }

    protected abstract SharedPreferences getU2fClientPreferences();

    /**
     * Makes a new list on each call. Every transport is on unless its preference is false, and
     * they are added in the order virtual, NFC, USB, BLE.
     */
    protected void initU2fClientTransportList() {
        mU2fClientTransportList = new ArrayList<>();

        SharedPreferences sharedPref = getU2fClientPreferences();

        if (sharedPref.getBoolean(U2fClientSettings.KEY_USE_VIRTUAL_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fVirtualClientTransport(this));
        }

        if (sharedPref.getBoolean(U2fClientSettings.KEY_USE_NFC_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fNfcClientTransport(this));
        }

        if (sharedPref.getBoolean(U2fClientSettings.KEY_USE_USB_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fUsbClientTransport(this));
        }

        if (sharedPref.getBoolean(U2fClientSettings.KEY_USE_BLE_SECURITY_KEY, true)) {
            mU2fClientTransportList.add(new U2fBleClientTransport(this));
        }
    }

    protected abstract U2fRequestTask.Callback getU2fRequestTaskCallback();

    /**
     * mU2fClientTransportList must be built before this is called; the countdown starts after all
     * transports.
     */
    protected void startU2fClientTransports() {
        Log.v(TAG, "startU2fClientTransports([]): START");

        if (!mMonitoringTransports) {
            mMonitoringTransports = true;

            for (U2fClientTransport transport : mU2fClientTransportList) {
                transport.start();
            }

            startCountdownTimer();
        }
    }

    protected void stopU2fClientTransports() {
        Log.v(TAG, "stopU2fClientTransports([]): START");

        // Besides stopping transports, this clears the shown keys and cancels the countdown;
        // mCountDownTimer keeps its reference after cancel.
        if (mMonitoringTransports) {
            mMonitoringTransports = false;

            for (U2fClientTransport transport : mU2fClientTransportList) {
                transport.stop();
            }

            mSecurityKeyAdapter.clear();

            stopCountdownTimer();
        }
    }

    protected void stopU2fRequestTasks() {
        Log.v(TAG, "stopU2fRequestTasks([]): START");

        for (U2fRequestTask task : mU2fRequestTaskList) {
            task.stop();
        }

        // Cleared after stopping, so a later call only sees tasks started since then.
        mU2fRequestTaskList.clear();
    }


    protected void startCountdownTimer() {
        Log.v(TAG, "startCountdownTimer([]): START");
        // The bar's max is the full timeout while the countdown starts from the remaining time, so
        // a restored countdown shows a partly empty bar.
        mCountdownTimerProgress.setMax(mTimeoutMs);

        // Ticks every 200 ms; a 60 second timeout gives about 300 updates, each storing and
        // showing the ms left.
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
                // Reset to the full timeout so a retry after this expiry counts the whole time
                // again.
                mCountdownTimerValue = mTimeoutMs;
                mCountDownTimer = null;

                onTimeout();
            }
        }.start();
    }

    protected void stopCountdownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
    }

    @Override
    public void startU2fRequestTask(U2fDeviceTransport transport, U2fSecurityKey u2fSecurityKey) {
        Log.v(TAG, "startU2fRequestTask([u2fDeviceTransport, u2fSecurityKey]): START");

        U2fRequestTask u2fRequestTask = new U2fRequestTask(transport, u2fSecurityKey, mU2fRequest, getU2fRequestTaskCallback());
        // The thread pool executor lets tasks for several keys run at once instead of queuing on
        // AsyncTask's serial default. Each task is recorded so it can be stopped.
        u2fRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mU2fRequestTaskList.add(u2fRequestTask);
    }

    protected abstract void onTimeout();

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onRetry() {
        Log.v(TAG, "onRetry([]): START");

        // Starts transports and a new countdown; after a timeout, onFinish has already reset the
        // remaining time to full.
        startU2fClientTransports();
    }

    @Override
    public void setResultAndFinish(int resultCode) {
        setResultAndFinish(resultCode, null);
    }

    public void setResultAndFinish(int resultCode, Intent data) {
        Log.v(TAG, "setResultAndFinish([result, intent]): START");

        // Codes other than 2 stop the request tasks and the countdown; transports are not stopped
        // here.
        if (resultCode != 2) {
            stopU2fRequestTasks();
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
        }

        // With a configured response service, success forwards data with requestId and
        // requestType, and data must then be non-null. Any other code sends a new intent with
        // mResponseCancelAction and the code as cancelReason.
        if ((mResponsePackageName != null) && (mResponseClassName != null) && (mResponseAction != null)) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "setResultAndFinish: success");
                data.setClassName(mResponsePackageName, mResponseClassName);
                data.setAction(mResponseAction);
                data.putExtra("requestId", mU2fRequest.getRequestId());
                data.putExtra("requestType", mU2fRequest.getType());
                startService(data);
            } else {
                Log.d(TAG, "setResultAndFinish: cancel: result: " + resultCode);
                Intent intent = new Intent();
                intent.setClassName(mResponsePackageName, mResponseClassName);
                intent.setAction(mResponseCancelAction);
                intent.putExtra("cancelReason", resultCode);
                intent.putExtra("requestId", mU2fRequest.getRequestId());
                intent.putExtra("requestType", mU2fRequest.getType());
                startService(intent);
            }
        } else {
            setResult(resultCode, data);
        }

        // For code 2, the process is killed right after finish.
        finish();

        if (resultCode == 2) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }

    }

    protected abstract void doOnCreate();

    protected abstract void doOnResume();

    protected abstract void doOnPause();

    @Override
    public void addSecurityKeyToList(final U2fSecurityKey u2fSecurityKey) {
        // Adapter changes run on the UI thread via runOnUiThread, which lets transports call this
        // from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSecurityKeyAdapter.append(u2fSecurityKey);
            }
        });
    }

    @Override
    public void removeSecurityKeyFromList(final U2fSecurityKey u2fSecurityKey) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSecurityKeyAdapter.remove(u2fSecurityKey);
            }
        });
    }

}
