/*
 * Offers a virtual security key as a U2F client transport. start() lists the key and, when the
 * Spass fingerprint feature is available, arms a fingerprint identify; without it, a click on the
 * key button is the trigger. A matched fingerprint or a button click hands a new
 * U2fVirtualDeviceTransport and the key to the callback's request task. Failed identifies re-arm
 * after 50 ms, and a 500 ms watchdog reinitializes Spass and re-arms if the scanner never reports
 * ready. The mTransportActive flag, set by start() and cleared by stop(), ends these retry loops.
 */
package com.evlatia.fido.u2f.client.se;

import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.U2fClientTransport;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;

public class U2fVirtualClientTransport extends U2fClientTransport {
    private static final String TAG = "U2fCliVirtSecurityKey";

    /**
     * Only usable when no fingerprint feature was found, since initSpassFingerprint hides it
     * otherwise.
     */
    private ImageButton mVirtualSecurityKeyButton;

    /**
     * Built empty with shareInterpolator false; it is started on the fingerprint image each time
     * onReady fires.
     */
    private AnimationSet mFingerprintAnimationSet;
    /**
     * Watchdog for one identify attempt: replaced on every requestFingerprint, and cancelled in
     * onReady and stop().
     */
    private CountDownTimer mFingerprintCountDownTimer;
    private ImageView mFingerprint;

    private U2fSecurityKey mU2fSecurityKey;

    /**
     * Stays null when Spass is unsupported or the fingerprint feature is off; that null both picks
     * the key's hint text and makes requestFingerprint do nothing.
     */
    private SpassFingerprint mSpassFingerprint = null;
    private final Object mFingerprintMutex = new Object();

    private boolean virtualEnabled = false;
    /**
     * Checked by requestFingerprint, so delayed retries and watchdog restarts stop arming the
     * scanner once stop() has run.
     */
    private boolean mTransportActive = false;

    public U2fVirtualClientTransport(Callback callback) {
        super(callback);
        Log.v(TAG, "U2fVirtualClientTransport([activity]): START");

        mVirtualSecurityKeyButton = (ImageButton) mCallback.getActivity().findViewById(R.id.virtual_key_button);
        mVirtualSecurityKeyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processVirtualSecurityKey();
            }
        });

        mFingerprint = (ImageView) mCallback.getActivity().findViewById(R.id.fingerprint);
        mFingerprintAnimationSet = new AnimationSet(false);
        // After the button lookup, because it may hide the button.
        initSpassFingerprint();
    }

    @Override
    public void updateUi() {
        Log.v(TAG, "updateUi([]): START");
    }

    @Override
    public void start() {
        Log.v(TAG, "start([]): START");
        mTransportActive = true;
        // Created once and reused on later starts, so the same instance is re-added and its hint
        // text stays as chosen on the first start.
        if (mU2fSecurityKey == null) {
            mU2fSecurityKey = new U2fSecurityKey("virtual",
                    "Virtual Security Key",
                    (mSpassFingerprint != null ? "Swipe fingerprint to activate." : "Click key button to activate."));
        }

        mCallback.addSecurityKeyToList(mU2fSecurityKey);

        // Does nothing when fingerprint is unavailable; activation then comes only from the key
        // button.
        requestFingerprint();
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop([]): START");
        mTransportActive = false;

        // Cancels the identify before the timer and image are cleared below; a failure there is
        // logged and does not stop the rest of stop().
        cancelRequestFingerprint();
        // The start timeout must not fire once stopped; start() sets a new one.
        if (mFingerprintCountDownTimer != null) {
            mFingerprintCountDownTimer.cancel();
        }

        // Posts the view changes to the UI thread, whichever thread calls stop().
        mCallback.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "onFinish([]): mFingerprint.setVisibility(GONE);");
                if (mFingerprint != null) {
                    mFingerprint.clearAnimation();
                    mFingerprint.setVisibility(View.GONE);
                }
            }
        });
    }

    private void processVirtualSecurityKey() {
        Log.v(TAG, "processVirtualSecurityKey([]): START");
        // A fresh device transport is built for every activation, so no state carries over between
        // requests.
        U2fVirtualDeviceTransport deviceTransport = new U2fVirtualDeviceTransport(mCallback.getActivity());
        mCallback.startU2fRequestTask(deviceTransport, mU2fSecurityKey);
    }


    private void initSpassFingerprint() {
        Log.v(TAG, "initSpassFingerprint([]): START");

        try {
            // Spass.initialize throws SsdkUnsupportedException on unsupported devices; the catch
            // below logs it, and mSpassFingerprint then keeps its previous value, which is null on
            // the first call.
            Spass spass = new Spass();
            spass.initialize(mCallback.getActivity());
            boolean isFeatureEnabled_fingerprint = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);

            if (isFeatureEnabled_fingerprint) {
                mSpassFingerprint = new SpassFingerprint(mCallback.getActivity());
                mVirtualSecurityKeyButton.setVisibility(View.GONE);
            } else {
                Log.d(TAG, "initSpassFingerprint([]): Fingerprint Service is not supported in the device.");
            }
        } catch (SsdkUnsupportedException | UnsupportedOperationException e) {
            Log.e(TAG, "initSpassFingerprint([]): " + e.getLocalizedMessage());
        }

    }

    private void requestFingerprint() {
        Log.v(TAG, "requestFingerprint([]): START");

        // Both must hold: no fingerprint support means button mode, and an inactive transport
        // means retries must end.
        if ((mSpassFingerprint != null) &&
                (mTransportActive)) {
            try {
                mSpassFingerprint.startIdentify(new SpassFingerprint.IdentifyListener() {

                    @Override
                    public void onFinished(int eventStatus) {
                        Log.v(TAG, "mFingerprintListener.onFinished([eventStatus: " + eventStatus + "]): START");
                        switch (eventStatus) {
                            // Both codes count as success: the prompt image is hidden and a
                            // request starts exactly as a button click would.
                            case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
                            case 100:
                                Log.d(TAG, "SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS\n\n");
                                mFingerprint.clearAnimation();
                                mFingerprint.setVisibility(View.GONE);

                                processVirtualSecurityKey();
                                break;
                            // Timeout, quality and authentication failures re-arm the scanner
                            // after a short delay.
                            case SpassFingerprint.STATUS_TIMEOUT_FAILED:
                                Log.d(TAG, "SpassFingerprint.STATUS_TIMEOUT_FAILED\n\n");
                                delayedRequestFingerprint();
                                break;
                            // Sensor failure and user cancellation do not re-arm, so no
                            // fingerprint is requested again until the next start().
                            case SpassFingerprint.STATUS_SENSOR_FAILED:
                                Log.d(TAG, "SpassFingerprint.STATUS_SENSOR_FAILED\n\n");
                                break;
                            case SpassFingerprint.STATUS_USER_CANCELLED:
                            case SpassFingerprint.STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE:
                                Log.d(TAG, "SpassFingerprint.STATUS_USER_CANCELLED\n\n");
                                break;
                            case SpassFingerprint.STATUS_QUALITY_FAILED:
                                Log.d(TAG, "SpassFingerprint.STATUS_QUALITY_FAILED\n\n");
                                delayedRequestFingerprint();
                                break;
                            case SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED:
                                Log.d(TAG, "SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED\n\n");
                                delayedRequestFingerprint();
                                break;
                            default:
                                break;
                        }
                    }

                    protected void delayedRequestFingerprint() {
                        // new Handler() posts to the looper of the thread running onFinished.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.v(TAG, "delayedRequestFingerprint().run([]): START");
                                requestFingerprint();
                            }
                        }, 50);
                    }

                    @Override
                    public void onReady() {
                        Log.v(TAG, "mFingerprintListener.onReady([]): START");
                        mFingerprint.setVisibility(View.VISIBLE);
                        mFingerprint.startAnimation(mFingerprintAnimationSet);
                        // Readiness means the scanner started, so the watchdog must not fire and
                        // reinitialize Spass.
                        mFingerprintCountDownTimer.cancel();
                    }

                    @Override
                    public void onStarted() {
                        Log.v(TAG, "mFingerprintListener.onStarted([]): START");
                    }

                    @Override
                    public void onCompleted() {
                        Log.v(TAG, "onCompleted([]): START");
                    }
                });

                // 500 ms total with 100 ms ticks; the ticks do nothing, and if onReady has not
                // cancelled the timer by the end, the scanner is treated as failed to start.
                mFingerprintCountDownTimer = new CountDownTimer(500, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        Log.v(TAG, "mFingerprintCountDownTimer.onFinish([]): START");
                        failedToStartFingerprintScanner();
                    }
                }.start();
            } catch (Exception e) {
                Log.e(TAG, "cancelRequestFingerprint([]): " + e.getClass().getName() + ": " + e.getLocalizedMessage());
                failedToStartFingerprintScanner();
            }
        }
    }

    /**
     * Reinitializes Spass and asks again; requestFingerprint still checks mTransportActive, so
     * this restart cycle ends once stop() has run.
     */
    private void failedToStartFingerprintScanner() {
        Log.v(TAG, "failedToStartFingerprintScanner([]): START");

        initSpassFingerprint();
        requestFingerprint();
    }

    /**
     * Exceptions from cancelIdentify are logged and swallowed, so stop() always goes on to cancel
     * the timer and hide the image.
     */
    private void cancelRequestFingerprint() {
        Log.v(TAG, "cancelRequestFingerprint([]): START");

        if (mSpassFingerprint != null) {
            try {
                mSpassFingerprint.cancelIdentify();
            } catch (Exception ignore) {
                Log.e(TAG, "cancelRequestFingerprint([]): " + ignore.getClass().getName() + ": " + ignore.getLocalizedMessage());
            }
        }
    }
}
