/*
 * Provides a virtual security key on the phone itself. It is confirmed either by a fingerprint
 * swipe through the Spass SDK or, when no fingerprint is usable, by a button. The constructor
 * wires the button, builds the fingerprint animation and probes the SDK; start() adds the key to
 * the list and begins identification, and stop() cancels it and hides the animation. A good swipe
 * and a button press both lead to processVirtualSecurityKey, which starts a request task over a
 * U2fVirtualDeviceTransport. Failed swipes restart after a short delay, and a scanner that will
 * not start is retried up to three times.
 */
package com.evlatia.fido.u2f.client.virtual;

import android.content.Context;
import android.graphics.Point;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;
import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.U2fClientTransport;
import com.evlatia.fido.u2f.client.app.U2fClientApplication;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;
import com.evlatia.fido.u2f.client.settings.U2fClientSettings;

public class U2fVirtualClientTransport extends U2fClientTransport {

	private final static String TAG = "U2fCliVirtSecurityKey";

	// Virtual security key on mobile device (if available)
	private U2fSecurityKey mU2fSecurityKey;

	private ImageButton mVirtualSecurityKeyButton;
	private ImageView mFingerprint;
	private AnimationSet mFingerprintAnimationSet;
	/**
	 * Watchdog for a started identification: if onReady does not arrive within 500 ms, the start
	 * counts as failed.
	 */
	private CountDownTimer mFingerprintCountDownTimer;

	// Samsung SPASSSDK required classes
	private SpassFingerprint mSpassFingerprint = null;
	private final Object mFingerprintMutex = new Object();

	// Virtual security key available and active
	private boolean virtualEnabled = false;
    /**
     * requestFingerprint checks this flag, so a delayed restart queued before stop() does not
     * begin a new identification.
     */
    private boolean mTransportActive = false;

	/**
	 * Counts consecutive failed scanner starts; start() and each delayed restart reset it to 0.
	 */
	private int fingerprintScannerStartRetryCount = 0;

	/**
	 * Constructor
	 */
	public U2fVirtualClientTransport(Callback callback) {
		super(callback);
		Log.v(TAG,  "U2fVirtualClientTransport([activity]): START");

		mVirtualSecurityKeyButton = (ImageButton) mCallback.getActivity().findViewById(R.id.virtual_key_button);
		mVirtualSecurityKeyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				processVirtualSecurityKey();
			}
		});

		mFingerprint = (ImageView) mCallback.getActivity().findViewById(R.id.fingerprint);

		WindowManager wm = (WindowManager) mCallback.getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);

		// With shareInterpolator false, each child keeps its own interpolator, while the 2000 ms
		// duration set here applies to both children.
		mFingerprintAnimationSet = new AnimationSet(false);
		mFingerprintAnimationSet.setDuration(2000);

		float startYpos = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, mCallback.getActivity().getResources().getDisplayMetrics());
		// The slide starts 2.5 times 150 dp above the bottom edge. For example, a screen 1920 px
		// high at density 3 gives 150 dp = 450 px, so the start is 1920 − 1125 = 795 px, and the
		// image slides from y 795 down to y 1920.
		startYpos = screenSize.y - (startYpos * 2.5f);
		Animation fingerprintAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f,
				Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, startYpos, Animation.ABSOLUTE,
				screenSize.y);
		// Each child repeats without end, so the animation runs until clearAnimation is called.
		fingerprintAnimation.setRepeatCount(Animation.INFINITE);
		fingerprintAnimation.setInterpolator(new AccelerateInterpolator());
		mFingerprintAnimationSet.addAnimation(fingerprintAnimation);

		// Fades the image in from transparent to 90% opacity during each slide.
		fingerprintAnimation = new AlphaAnimation(0f, 0.9f);
		fingerprintAnimation.setRepeatCount(Animation.INFINITE);
		fingerprintAnimation.setInterpolator(new AccelerateInterpolator());
		mFingerprintAnimationSet.addAnimation(fingerprintAnimation);

		// Must run after the button lookup, because it may hide the button.
		initSpassFingerprint();
	}

	/**
	 * Shows or hides the virtual key button according to the user preference.
	 */
	@Override
	public void updateUi() {
		Log.v(TAG,  "updateUi([]): START");

		// The preference defaults to true. When a fingerprint is usable, the button is left as
		// initSpassFingerprint set it, which is hidden.
		if(PreferenceManager.getDefaultSharedPreferences(mCallback.getActivity()).getBoolean(U2fClientSettings.KEY_USE_VIRTUAL_SECURITY_KEY, true)) {
            if(mSpassFingerprint == null) {
				mVirtualSecurityKeyButton.setVisibility(View.VISIBLE);
            }
		} else {
			mVirtualSecurityKeyButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void start() {
		Log.v(TAG,  "start([]): START");

        mTransportActive = true;
		if(mU2fSecurityKey == null) {
			mU2fSecurityKey = new U2fSecurityKey("virtual", "Virtual Security Key", mSpassFingerprint != null ? U2fClientApplication.getU2fClientData().getString(R.string.swipe_fingerprint) : "Click key button to confirm.");
		}
		mCallback.addSecurityKeyToList(mU2fSecurityKey);
		if(mSpassFingerprint != null) {
			// Resets the status on each start, because earlier fingerprint failures overwrite it.
			mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getString(R.string.swipe_fingerprint), 0);
		}
		fingerprintScannerStartRetryCount = 0;
		requestFingerprint();
	}

	@Override
	public void stop() {
		Log.v(TAG,  "stop([]): START");
        mTransportActive = false;
		cancelRequestFingerprint();
		// The start timeout must not fire once stopped; start() sets a new one.
		if (mFingerprintCountDownTimer != null) {
			mFingerprintCountDownTimer.cancel();
		}
		// View changes are posted to the UI thread, as Android requires, whatever thread calls
		// stop().
		mCallback.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG,  "onFinish([]): mFingerprint.setVisibility(GONE);");
				mFingerprint.clearAnimation();
				mFingerprint.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Virtual mU2fSecurityKey button "clicked"
	 */
	private void processVirtualSecurityKey() {
		Log.v(TAG,  "processVirtualSecurityKey([]): START");
		// if we have a list of security keys, we may have multiple tasks running
		mCallback.startU2fRequestTask(new U2fVirtualDeviceTransport(mCallback.getActivity()), mU2fSecurityKey);
	}

    private void initSpassFingerprint() {
		Log.v(TAG,  "initSpassFingerprint([]): START");
        try {
            Spass spass = new Spass();
			spass.initialize(mCallback.getActivity());
            // fingerprint feature
            if (spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT)) {
                mSpassFingerprint = new SpassFingerprint(mCallback.getActivity());

                // Without a registered finger the field is set back to null, so the button path is
                // used.
                if (mSpassFingerprint.hasRegisteredFinger()) {
					mVirtualSecurityKeyButton.setVisibility(View.GONE);
                }
				else {
                    mSpassFingerprint = null;
					Log.d(TAG,  "initSpassFingerprint([]): There are no registered fingerprints.");
                }
            }
			else {
				Log.d(TAG,  "initSpassFingerprint([]): Fingerprint Service is not supported in the device.");
			}
        }catch(SsdkUnsupportedException | UnsupportedOperationException e) {
			Log.e(TAG,  "initSpassFingerprint([]): " + e.getLocalizedMessage());
        }
    }

    private void requestFingerprint() {
		Log.v(TAG,  "requestFingerprint([]): START");
        // Does nothing when no fingerprint object exists or after stop() has cleared
        // mTransportActive.
        if(mSpassFingerprint != null && mTransportActive) {

            try{

                mSpassFingerprint.startIdentify(new SpassFingerprint.IdentifyListener(){

                    @Override
                    public void onFinished(int eventStatus) {
                        Log.v(TAG,  "mFingerprintListener.onFinished([eventStatus: " + eventStatus + "]): START");
                        switch (eventStatus) {
                            // Success hides the animation and starts the request exactly as a
                            // button press would.
                            case SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS:
                            case 100:
                                Log.d(TAG,  "SpassFingerprint.STATUS_AUTHENTIFICATION_SUCCESS\n\n");
                                mFingerprint.clearAnimation();
                                mFingerprint.setVisibility(View.GONE);
                                processVirtualSecurityKey();
                                break;
                            // A timeout restarts the scan without changing the status.
                            case SpassFingerprint.STATUS_TIMEOUT_FAILED:
                                Log.d(TAG,  "SpassFingerprint.STATUS_TIMEOUT_FAILED\n\n");
								delayedRequestFingerprint();
                                break;
                            // A sensor failure shows a status and does not restart the scan.
                            case SpassFingerprint.STATUS_SENSOR_FAILED:
                                Log.d(TAG,  "SpassFingerprint.STATUS_SENSOR_FAILED\n\n");
								mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getString(R.string.fingerprint_sensor_failed), 2);
                                break;
                            // A cancel by the user ends the scan with no restart and no status
                            // change.
                            case SpassFingerprint.STATUS_USER_CANCELLED:
                            case SpassFingerprint.STATUS_USER_CANCELLED_BY_TOUCH_OUTSIDE:
                                Log.d(TAG,  "SpassFingerprint.STATUS_USER_CANCELLED\n\n");
                                break;
                            // A bad swipe or an unmatched finger shows a status and restarts the
                            // scan.
                            case SpassFingerprint.STATUS_QUALITY_FAILED:
                                Log.d(TAG,  "SpassFingerprint.STATUS_QUALITY_FAILED\n\n");
								mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getString(R.string.bad_swipe), 4);
								delayedRequestFingerprint();
                                break;
                            case SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED:
                                Log.d(TAG,  "SpassFingerprint.STATUS_AUTHENTIFICATION_FAILED\n\n");
								mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getString(R.string.no_fingerprint_match), 4);
                                delayedRequestFingerprint();
                                break;
                        }
                    }

					/**
					 * Restarts fingerprint identification after a short delay.
					 */
					protected void delayedRequestFingerprint() {
						Log.v(TAG, "delayedRequestFingerprint().run([]): START");
						// After 50 ms the retry counter is cleared, since this scan did start, and
						// identification begins again if the transport is still active.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								fingerprintScannerStartRetryCount = 0;
								requestFingerprint();
							}
						}, 50);
					}

                    @Override
                    public void onReady() {
						Log.v(TAG,  "mFingerprintListener.onReady([]): START");
						mFingerprint.setVisibility(View.VISIBLE);
						mFingerprint.startAnimation(mFingerprintAnimationSet);
						// The scanner is ready, so the watchdog is stopped; otherwise it would
						// report a start failure after 500 ms for a working scan.
						mFingerprintCountDownTimer.cancel();
                    }
                    @Override
                    public void onStarted() {
						Log.v(TAG,  "mFingerprintListener.onStarted([]): START");
					}

                    @Override
                    public void onCompleted() {
						Log.v(TAG,  "onCompleted([]): START");
					}
                });
				// Only onFinish matters; the 100 ms ticks are ignored.
				mFingerprintCountDownTimer = new CountDownTimer(500, 100) {
					public void onTick(long millisUntilFinished) {
						// not used
					}

					public void onFinish() {
						Log.v(TAG,  "mFingerprintCountDownTimer.onFinish([]): START");
						failedToStartFingerprintScanner();
					}
				}.start();
			} catch(SpassInvalidStateException e){
				Log.e(TAG,  "requestFingerprint([]): EXCEPTION: " + e.getClass().getName() + ": " + e.getLocalizedMessage());
				// Type 1 ends the attempts with the too-many-failed-attempts status and no retry;
				// any other type is handled as a start failure and retried.
				if(e.getType() == 1) {
					mFingerprint.clearAnimation();
					mFingerprint.setVisibility(View.GONE);
					mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getString(R.string.fingerprint_too_many_failed_attempts), 2);
				}
				else
				{
					failedToStartFingerprintScanner();
				}
            } catch(IllegalStateException e){
				Log.e(TAG,  "requestFingerprint([]): EXCEPTION: " + e.getClass().getName() + ": " + e.getLocalizedMessage());
				failedToStartFingerprintScanner();
            } catch(Exception e){
                // fail but allow retry
				Log.e(TAG,  "requestFingerprint([]): EXCEPTION: " + e.getClass().getName() + ": " + e.getLocalizedMessage());
				failedToStartFingerprintScanner();
            }
        }
    }

	private void failedToStartFingerprintScanner() {
		Log.v(TAG,  "failedToStartFingerprintScanner([]): START");
		// Shown on every failure, and replaced by the second status below once retries are used
		// up.
		mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getString(R.string.failed_to_start_fingerprint_scanner), 4);

		// The count starts at 0. Failures raise it to 1, 2 and 3, each followed by a new attempt,
		// so the fourth consecutive failure finds 3 and ends with the final status: four attempts
		// in all.
		if(fingerprintScannerStartRetryCount >= 3) {
			mFingerprint.clearAnimation();
			mFingerprint.setVisibility(View.GONE);
			mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getString(R.string.failed_to_start_fingerprint_scanner), 2);
		}
		else {
			fingerprintScannerStartRetryCount++;
			// The SDK is probed again before each retry. If no finger is registered now,
			// mSpassFingerprint becomes null and requestFingerprint returns without trying.
			initSpassFingerprint();
			requestFingerprint();
		}
	}

    private void cancelRequestFingerprint() {
		Log.v(TAG,  "cancelRequestFingerprint([]): START");
        if(mSpassFingerprint != null) {
            try {
                // Cancel errors are only logged, so stop() always goes on to cancel the watchdog
                // and hide the animation.
                mSpassFingerprint.cancelIdentify();
            } catch (Exception ignore) {
				Log.e(TAG,  "cancelRequestFingerprint([]): " + ignore.getClass().getName() + ": " + ignore.getLocalizedMessage());
            }
        }
    }
}
