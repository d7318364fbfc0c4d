/*
 * Runs one U2F register or sign request against a security key on a background thread and hands
 * the resulting JSON response Intent to a callback. doInBackground opens the transport, sends a
 * version probe, and picks one of four flows by request type and by whether the key is a BLE WC2
 * headset, then closes the transport. Each flow builds APDUs from the request, sends them, and
 * turns a success status into base64url-encoded response fields. Progress pairs of text resource
 * and status code reach the key's status on the UI thread, and onPostExecute calls the callback
 * only when a flow produced an Intent. stop() may be called from another thread; it sets a
 * volatile flag that each flow checks before and after every send, and it cancels the transport.
 */
package com.evlatia.fido.u2f.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.Keep;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.evlatia.fido.u2f.U2fException;
import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.RegisterRequest;
import com.evlatia.fido.u2f.client.RegisterResponse;
import com.evlatia.fido.u2f.client.Request;
import com.evlatia.fido.u2f.client.Response;
import com.evlatia.fido.u2f.client.SignResponse;
import com.evlatia.fido.u2f.client.U2fClientIntent;
import com.evlatia.fido.u2f.client.U2fDeviceTransport;
import com.evlatia.fido.u2f.client.U2fTransportException;
import com.evlatia.fido.u2f.client.app.U2fClientApplication;
import com.evlatia.fido.u2f.client.ble.U2fBleDeviceTransport;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;
import com.evlatia.fido.u2f.client.nfc.U2fNfcDeviceTransport;
import com.evlatia.fido.u2f.client.usb.U2fHidDeviceTransport;
import com.evlatia.fido.u2f.key.ApduCommand;
import com.evlatia.fido.u2f.key.AuthenticationRequest;
import com.evlatia.fido.u2f.key.RegistrationRequest;
import com.evlatia.fido.u2f.key.RegistrationResponse;
import com.evlatia.fido.u2f.key.U2fApduException;
import com.evlatia.fido.u2f.key.U2fApduResponse;
import com.evlatia.ui.LogUtil;

import java.util.List;

/**
 * One instance carries one request through one run, since an AsyncTask can be executed only once;
 * the outcome passes from the worker thread to the UI thread through mResponseIntent.
 */
@Keep
public class U2fRequestTask extends AsyncTask<Void, Integer, Void> {

    private static final String TAG = "U2fRequestTask";

    private final U2fDeviceTransport mU2FDeviceTransport;
    private final U2fSecurityKey mU2fSecurityKey;
    private final Request mRequest;
    /**
     * Tag handed to AuthenticationRequest.buildAuthenticateRequestList so the sign requests are
     * built for this transport; it is null when the transport is none of BLE, NFC or USB HID.
     */
    private final String mTargetTransport;

    private final Callback mCallback;
    /**
     * Written by doInBackground on the worker thread and read in onPostExecute on the UI thread,
     * which AsyncTask runs after the background work ends; null means no callback.
     */
    private Intent mResponseIntent = null;

    public U2fRequestTask(U2fDeviceTransport u2FDeviceTransport,
                          U2fSecurityKey u2fSecurityKey,
                          Request request,
                          Callback callback) {
        Log.v(TAG, "U2fRequestTask([u2FDeviceTransport, u2fSecurityKey, request, callback]): START");
        mU2FDeviceTransport = u2FDeviceTransport;
        mU2fSecurityKey = u2fSecurityKey;
        mRequest = request;
        mCallback = callback;

        // The first instanceof that matches decides the tag, e.g. a U2fNfcDeviceTransport gives
        // "nfc"; any other transport class leaves the tag null.
        if (mU2FDeviceTransport instanceof U2fBleDeviceTransport) {
            mTargetTransport = "ble";
        }
        else if (mU2FDeviceTransport instanceof U2fNfcDeviceTransport) {
            mTargetTransport = "nfc";
        }
        else if (mU2FDeviceTransport instanceof U2fHidDeviceTransport) {
            mTargetTransport = "usb";
        }
        else
            mTargetTransport = null;
    }

    @Override
    protected void onPreExecute() {
        Log.v(TAG, "onPreExecute([]): START: " + (mU2fSecurityKey != null ? mU2fSecurityKey.getName() : null));
        if (mU2fSecurityKey != null) {
            // Shows the processing text before the worker starts; this uses status code 1, while
            // the flows later publish 2 with failure texts, 3 with completion texts and 4 with the
            // already-registered and not-registered texts.
            mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getText(R.string.processing), 1);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.v(TAG, "doInBackground([params]): START: " + (mU2fSecurityKey != null ? mU2fSecurityKey.getName() : null));
        // Cleared so that onPostExecute fires the callback only for an Intent built during this
        // run.
        mResponseIntent = null;

        // Opened before any APDU goes out. The flows catch U2fApduException and
        // U2fTransportException and return on cancel, so close at the end is still reached in
        // those cases.
        mU2FDeviceTransport.open();

        // Send U2F GetVersion APDU to detect U2F key
        u2fGetVersion();

        // U2F Registration
        if (mRequest.isRegister()) {
            // Check for WC2 headset first.
            if (mU2FDeviceTransport instanceof U2fBleDeviceTransport && ((U2fBleDeviceTransport) mU2FDeviceTransport).isWc2Headset()) {
                // WC2 headsets use the check-only form for the already-registered check; apart
                // from that, the headset flow matches processRegistration.
                mResponseIntent = processPltRegistration();
            } else {
                mResponseIntent = processRegistration();
            }
        }
        // U2F Authentication
        else if (mRequest.isAuthenticate()) {
            // WC2 headset gets a check-only APDU before the signature
            if (mU2FDeviceTransport instanceof U2fBleDeviceTransport && ((U2fBleDeviceTransport) mU2FDeviceTransport).isWc2Headset()) {
                // The headset flow probes each handle with the check-only form and signs only
                // after a user-presence-required answer.
                mResponseIntent = processPltAuthentication();
            } else {
                mResponseIntent = processAuthentication();
            }
        }

        // A request that is neither register nor authenticate sends only the version probe, leaves
        // mResponseIntent null, and so gets no callback.
        mU2FDeviceTransport.close();

        Log.v(TAG, "doInBackground([params]): END: " + (mU2fSecurityKey != null ? mU2fSecurityKey.getName() : null));
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mU2fSecurityKey != null) {
            // values[0] is a string resource id and values[1] a status code; every publishProgress
            // call in this class passes both, and a call with one value would make values[1] throw
            // ArrayIndexOutOfBoundsException.
            mU2fSecurityKey.setStatus(U2fClientApplication.getU2fClientData().getText(values[0]), values[1]);
        }
    }

    @Override
    protected void onPostExecute(Void v) {
        Log.v(TAG, "onPostExecute([v]): START: " + (mU2fSecurityKey != null ? mU2fSecurityKey.getName() : null));
        if (mResponseIntent != null) {
            // Failure and cancel produce no callback at all; the outcome is visible only through
            // the status published earlier.
            mCallback.onSuccess(Activity.RESULT_OK, mResponseIntent);
        }
    }

    /**
     * 64 bytes laid out in two 32-byte halves as the comments beside them describe;
     * sendBogusRegistrationRequest is the only code that uses them.
     */
    private static final byte[] BOGUS_REGISTRATION_MESSAGE = {
            0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42, // 32 'B's
            0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42, // as the
            0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42, // challenge
            0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42, 0x42,
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, // 32 'A's
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, // as the
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, // application
            0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41, 0x41  // parameters
    };

    /**
     * Meant to be called from another thread while doInBackground runs. The flag makes the running
     * flow return null at its next check, and the transport is also asked to cancel.
     */
    public void stop() {
        Log.v(TAG, "stop([]): START");
        mCancel = true;
        mU2FDeviceTransport.cancel();
    }

    /**
     * volatile, so the worker thread sees a write made by stop() on another thread without any
     * locking.
     */
    private volatile boolean mCancel = false;

    /*
     * Getting the version information
     */
    private void u2fGetVersion() {
        // The answer is discarded and failures are only printed, so a key that rejects this probe
        // still goes on to the chosen flow.
        ApduCommand u2fGetVersionApduCommand = null;
        try {
            // Header bytes 0, 3, 0, 0 with no data; the transport's extended-length support is
            // passed along, as for every APDU built here.
            u2fGetVersionApduCommand = new ApduCommand(
                    (byte) 0,
                    (byte) 3,
                    (byte) 0,
                    (byte) 0,
                    null,
                    mU2FDeviceTransport.isExtendedLengthApduSupported());
            mU2FDeviceTransport.sendApduCommand(u2fGetVersionApduCommand);
        } catch (U2fApduException e) {
            e.printStackTrace();
        } catch (U2fTransportException e) {
            e.printStackTrace();
        }
    }

    /*
     * Registration
     */
    private Intent processRegistration() {
        Log.v(TAG, "processRegistration: START");
        Intent responseIntent = null;
        Gson gson = new Gson();
        ApduCommand apduCommand = null;
        U2fApduResponse apduResponse = null;
        RegistrationRequest registrationRequest = null;
        RegistrationResponse registrationResponse = null;

        // Check for any error signatures returned by the key to ensure key isn't already registered
        if (!mRequest.getSignRequestList().isEmpty()) {
            // Each sign request becomes an AuthenticationRequest for this transport; null entries
            // in the list are skipped below.
            List<AuthenticationRequest> authenticationRequestList = AuthenticationRequest.buildAuthenticateRequestList(mRequest.getSignRequestList(), mTargetTransport);
            for (AuthenticationRequest authenticationRequest : authenticationRequestList) {
                try {
                    if (authenticationRequest != null) {
                        // P1 0x03 is the same signing form that processAuthentication sends, here
                        // used only to see whether the key recognises any listed handle.
                        apduCommand = authenticationRequest.getApduCommand((byte)0x03, mU2FDeviceTransport.isExtendedLengthApduSupported());
                        Log.d(TAG, LogUtil.hexDump("authenticationRequest.getApduCommand()", apduCommand.getBytes()));

                        if (mCancel) {
                            return null;
                        }

                        apduResponse = mU2FDeviceTransport.sendApduCommand(apduCommand);

                        // A null response is treated like a cancel: the flow stops with no Intent
                        // and no status update.
                        if (mCancel || apduResponse == null) {
                            return null;
                        }

                        Log.d(TAG, LogUtil.hexDump("authentication apduResponse", apduResponse.getBytes()));

                        // Either status means the key already knows one of the listed handles, so
                        // registration is refused; e.g. with handles A and B where B answers
                        // user-presence-required, the flow stops at B and no register APDU is
                        // sent.
                        if (apduResponse.isStatusSuccess()
                                || apduResponse.isStatusUserPresenceRequired()) {
                            publishProgress(R.string.u2f_already_registered, 4);
                            return null;
                        }
                    }
                } catch (U2fApduException e) {
                    // Ignore
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                } catch (U2fTransportException e) {
                    // A transport failure aborts the whole flow with the lost-connection text,
                    // while an APDU error on one handle is only logged and the next handle is
                    // tried.
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                    publishProgress(R.string.nfc_lost_connection, 2);
                    return null;
                }
            }
        }

        try {
            // Each register request gets its own APDU, and responseIntent keeps the Intent of the
            // last success; e.g. with R1 succeeding and R2 failing, the R1 Intent is returned
            // while the status last published is the failed one.
            for (RegisterRequest registerRequest : mRequest.getRegisterRequestList()) {
                // All registration requests are processed.
                registrationRequest = new RegistrationRequest(registerRequest);
                apduCommand = registrationRequest.getApduCommand(mU2FDeviceTransport.isExtendedLengthApduSupported());
                Log.d(TAG, LogUtil.hexDump("registrationRequest.getApduCommand()", apduCommand.getBytes()));

                if (mCancel) {
                    return null;
                }

                apduResponse = mU2FDeviceTransport.sendApduCommand(apduCommand);

                if (mCancel || apduResponse == null) {
                    return null;
                }
                if (apduResponse.isStatusSuccess()) {
                    Log.d(TAG, LogUtil.hexDump("registration apduResponse", apduResponse.getBytes()));
                    // Parsed only to pull out the key handle for EXTRA_KEY_HANDLE; the
                    // registration data in the JSON is the raw payload of the APDU response.
                    registrationResponse = new RegistrationResponse(apduResponse);

                    // Build fido-u2f json RegistrationResponse
                    RegisterResponse registerResponse = new RegisterResponse();
                    // The request's client data is serialised by Gson and encoded as URL-safe,
                    // unwrapped, unpadded base64; e.g. 32 bytes give 43 characters instead of 44
                    // ending in '='.
                    byte[] clientDataBytes = new Gson().toJson(registrationRequest.getClientData()).getBytes();
                    registerResponse.setClientData(Base64.encodeToString(clientDataBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                    registerResponse.setRegistrationData(Base64.encodeToString(apduResponse.getPayloadData(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                    // Build fido-u2f json ResponseData
                    Response response = new Response();
                    response.setRequestId(mRequest.getRequestId());
                    response.setType(Response.TYPE_U2F_REGISTER_RESPONSE);
                    response.setResponseData(registerResponse);

                    // A fresh Intent per success, so an Intent built for an earlier register
                    // request is replaced.
                    responseIntent = new Intent();
                    responseIntent.putExtra(U2fClientIntent.EXTRA_FIDO_U2F_JSON_RESPONSE, gson.toJson(response));
                    // Besides the JSON, the Intent carries the transport's key type and the new
                    // key handle, encoded in the same base64 form.
                    responseIntent.putExtra(U2fClientIntent.EXTRA_KEY_TYPE, mU2FDeviceTransport.getKeyType());
                    responseIntent.putExtra(U2fClientIntent.EXTRA_KEY_HANDLE, Base64.encodeToString(registrationResponse.getKeyHandle(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                    publishProgress(R.string.u2f_registration_complete, 3);
                } else {
                    publishProgress(R.string.u2f_registration_failed, 2);
                    Log.d(TAG, LogUtil.hexDump("registration apduResponse", apduResponse.getBytes()));
                }
            }
        } catch (U2fTransportException e) {
            // A transport failure discards any Intent already built for earlier register requests.
            Log.e(TAG, "Error processing authentication request: " + e.getMessage());
            publishProgress(R.string.nfc_lost_connection, 2);
            responseIntent = null;
        } catch (U2fException e) {
            // A U2fException reaching here is only logged, so an Intent built for an earlier
            // register request is still returned.
            Log.e(TAG, "Error processing authentication request: " + e.getMessage());
        }
        return responseIntent;
    }

    /*
     * Authentication (sign)
     */
    private Intent processAuthentication() {
        Log.v(TAG, "processAuthentication([request, isoDep]): START");
        Intent responseIntent = null;
        Gson gson = new Gson();
        ApduCommand apduCommand = null;
        U2fApduResponse apduResponse = null;
        SignResponse signResponse = null;

        // A null or empty sign list skips everything and returns null with no status update and no
        // bogus request.
        if (mRequest.getSignRequestList() != null && !mRequest.getSignRequestList().isEmpty()) {
            List<AuthenticationRequest> authenticationRequestList = AuthenticationRequest.buildAuthenticateRequestList(mRequest.getSignRequestList(), mTargetTransport);
            for (AuthenticationRequest authenticationRequest : authenticationRequestList) {
                try {
                    if (authenticationRequest != null) {
                        // P1 0x03 asks for a signature straight away, unlike the headset flow,
                        // which first probes with 0x07.
                        apduCommand = authenticationRequest.getApduCommand((byte)0x03, mU2FDeviceTransport.isExtendedLengthApduSupported());
                        Log.d(TAG, LogUtil.hexDump("authentication apduCommand", apduCommand.getBytes()));

                        if (mCancel) {
                            return null;
                        }

                        apduResponse = mU2FDeviceTransport.sendApduCommand(apduCommand);

                        if (mCancel || apduResponse == null) {
                            return null;
                        }

                        if (apduResponse.getBytes() != null) {
                            Log.d(TAG, LogUtil.hexDump("authentication apduResponse", apduResponse.getBytes()));
                        }

                        // Received successful response
                        if (apduResponse.isStatusSuccess()) {
                            // The first handle that signs wins and break ends the loop; e.g. with
                            // handles h0 answering bad key handle, h1 answering success, and h2,
                            // the response is built for h1 and h2 is never sent.
                            signResponse = new SignResponse();
                            signResponse.setClientData(Base64.encodeToString(new Gson().toJson(authenticationRequest.getClientData()).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                            signResponse.setSignatureData(Base64.encodeToString(apduResponse.getPayloadData(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                            signResponse.setKeyHandle(Base64.encodeToString(authenticationRequest.getKeyHandle(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                            Response response = new Response();
                            response.setRequestId(mRequest.getRequestId());
                            response.setType(Response.TYPE_U2F_SIGN_RESPONSE);
                            response.setResponseData(signResponse);

                            responseIntent = new Intent();
                            responseIntent.putExtra(U2fClientIntent.EXTRA_FIDO_U2F_JSON_RESPONSE, gson.toJson(response));
                            // The index comes from the AuthenticationRequest, so it still names
                            // the right sign request if buildAuthenticateRequestList reordered or
                            // dropped entries.
                            responseIntent.putExtra(U2fClientIntent.EXTRA_AUTHENTICATION_REQUEST_INDEX, authenticationRequest.getRequestIndex());

                            publishProgress(R.string.u2f_authentication_complete, 3);
                            break;

                        } else if (!apduResponse.isStatusBadKeyHandle()) {
                            // A bad-key-handle answer is skipped without logging; any other
                            // non-success status, user-presence-required included, only has its SW
                            // logged before the loop moves to the next handle.
                            if (apduResponse.getSw() != null)
                                Log.d(TAG, LogUtil.hexDump("Error processing authentication request: SW: ", apduResponse.getSw()));
                        }
                    }
                } catch (U2fApduException e) {
                    // Ignore
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                } catch (U2fTransportException e) {
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                    publishProgress(R.string.nfc_lost_connection, 2);
                    return null;
                }
            }

            // Reached when no handle signed: a bogus request is sent over HID or BLE, and the
            // not-registered status follows unless the transport fails during that send.
            if (responseIntent == null) {
                try {
                    sendBogusRegistrationRequest();
                } catch (U2fApduException e) {
                    // Ignore
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());

                } catch (U2fTransportException e) {
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                    publishProgress(R.string.nfc_lost_connection, 2);
                    return null;
                }
                publishProgress(R.string.u2f_authentication_security_key_not_registered, 4);
            }
        }
        return responseIntent;
    }

    /*
     * Registration for PLT Headset
     * Uses the check-only APDU for the already-registered check
     */
    private Intent processPltRegistration() {
        Log.v(TAG, "processRegistration: START");
        Intent responseIntent = null;
        Gson gson = new Gson();
        ApduCommand apduCommand = null;
        U2fApduResponse apduResponse = null;
        RegistrationRequest registrationRequest = null;
        RegistrationResponse registrationResponse = null;

        // Check for any error signatures returned by the key to ensure key isn't already registered
        if (!mRequest.getSignRequestList().isEmpty()) {
            List<AuthenticationRequest> authenticationRequestList = AuthenticationRequest.buildAuthenticateRequestList(mRequest.getSignRequestList(), mTargetTransport);
            for (AuthenticationRequest authenticationRequest : authenticationRequestList) {
                try {
                    if (authenticationRequest != null) {
                        // P1 0x07 is the check-only form; a key answering success or
                        // user-presence-required to it still counts as already registered, exactly
                        // as in processRegistration.
                        apduCommand = authenticationRequest.getApduCommand((byte)0x07, mU2FDeviceTransport.isExtendedLengthApduSupported());
                        Log.d(TAG, LogUtil.hexDump("authenticationRequest.getApduCommand()", apduCommand.getBytes()));

                        if (mCancel) {
                            return null;
                        }

                        apduResponse = mU2FDeviceTransport.sendApduCommand(apduCommand);

                        if (mCancel || apduResponse == null) {
                            return null;
                        }

                        Log.d(TAG, LogUtil.hexDump("authentication apduResponse", apduResponse.getBytes()));

                        if (apduResponse.isStatusSuccess() || apduResponse.isStatusUserPresenceRequired()) {
                            publishProgress(R.string.u2f_already_registered, 4);
                            return null;
                        }
                    }
                } catch (U2fApduException e) {
                    // Ignore
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                } catch (U2fTransportException e) {
                    Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                    publishProgress(R.string.nfc_lost_connection, 2);
                    return null;
                }
            }
        }

        try {
            // From here on the steps, results and error handling are the same as in
            // processRegistration.
            for (RegisterRequest registerRequest : mRequest.getRegisterRequestList()) {
                // All registration requests are processed.
                registrationRequest = new RegistrationRequest(registerRequest);
                apduCommand = registrationRequest.getApduCommand(mU2FDeviceTransport.isExtendedLengthApduSupported());
                Log.d(TAG, LogUtil.hexDump("registrationRequest.getApduCommand()", apduCommand.getBytes()));

                if (mCancel) {
                    return null;
                }

                apduResponse = mU2FDeviceTransport.sendApduCommand(apduCommand);

                if (mCancel || apduResponse == null) {
                    return null;
                }

                if (apduResponse.isStatusSuccess()) {
                    Log.d(TAG, LogUtil.hexDump("registration apduResponse", apduResponse.getBytes()));
                    registrationResponse = new RegistrationResponse(apduResponse);

                    // Build fido-u2f json RegistrationResponse
                    RegisterResponse registerResponse = new RegisterResponse();
                    byte[] clientDataBytes = new Gson().toJson(registrationRequest.getClientData()).getBytes();
                    registerResponse.setClientData(Base64.encodeToString(clientDataBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                    registerResponse.setRegistrationData(Base64.encodeToString(apduResponse.getPayloadData(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                    // Build fido-u2f json ResponseData
                    Response response = new Response();
                    response.setRequestId(mRequest.getRequestId());
                    response.setType(Response.TYPE_U2F_REGISTER_RESPONSE);
                    response.setResponseData(registerResponse);

                    responseIntent = new Intent();
                    responseIntent.putExtra(U2fClientIntent.EXTRA_FIDO_U2F_JSON_RESPONSE, gson.toJson(response));
                    responseIntent.putExtra(U2fClientIntent.EXTRA_KEY_TYPE, mU2FDeviceTransport.getKeyType());
                    responseIntent.putExtra(U2fClientIntent.EXTRA_KEY_HANDLE, Base64.encodeToString(registrationResponse.getKeyHandle(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                    publishProgress(R.string.u2f_registration_complete, 3);
                } else {
                    publishProgress(R.string.u2f_registration_failed, 2);
                    Log.d(TAG, LogUtil.hexDump("registration apduResponse", apduResponse.getBytes()));
                }
            }
        } catch (U2fTransportException e) {
            // As in processRegistration, a transport failure drops any Intent already built, and
            // the lost-connection text is shown.
            Log.e(TAG, "Error processing authentication request: " + e.getMessage());
            publishProgress(R.string.nfc_lost_connection, 2);
            responseIntent = null;

        } catch (U2fException e) {
            Log.e(TAG, "Error processing authentication request: " + e.getMessage());
        }
        return responseIntent;
    }

    /*
     * Authentication for PLT Headset
     * Sends a check-only APDU first, then the signing APDU
     */
    private Intent processPltAuthentication() {
        Log.v(TAG, "processAuthentication([request, isoDep]): START");
        Intent responseIntent = null;
        Gson gson = new Gson();
        ApduCommand apduCommand = null;
        U2fApduResponse apduResponse = null;
        SignResponse signResponse = null;

        // Same outcome as processAuthentication for a null or empty list: null, no status and no
        // bogus request.
        if (mRequest.getSignRequestList() == null || mRequest.getSignRequestList().isEmpty()) {
            return responseIntent;
        }

        List<AuthenticationRequest> authenticationRequestList = AuthenticationRequest.buildAuthenticateRequestList(mRequest.getSignRequestList(), mTargetTransport);
        // The list is sorted: authenticationIndex comes from the request object, not from the loop position.
        for (int authenticationRequestIdx = 0; authenticationRequestIdx < authenticationRequestList.size(); authenticationRequestIdx++){
            AuthenticationRequest authenticationRequest = authenticationRequestList.get(authenticationRequestIdx);
            try {
                if (authenticationRequest != null) {
                    // Check-only variation first
                    apduCommand = authenticationRequest.getApduCommand((byte)0x07, mU2FDeviceTransport.isExtendedLengthApduSupported());
                                    Log.d(TAG, LogUtil.hexDump("authentication apduCommand", apduCommand.getBytes()));

                    if (mCancel) {
                        return null;
                    }

                    // The check-only answer decides whether this handle is worth a signing
                    // request.
                    apduResponse = mU2FDeviceTransport.sendApduCommand(apduCommand);

                    if (mCancel || apduResponse == null) {
                        return null;
                    }

                    if (apduResponse.getBytes() != null) {
                        Log.d(TAG, LogUtil.hexDump("authentication apduResponse", apduResponse.getBytes()));
                    }

                    // Only user-presence-required counts as a valid handle here; a success answer
                    // to the check-only form goes to the else branch, has its SW logged, and the
                    // next handle is tried.
                    if (apduResponse.isStatusUserPresenceRequired()) {
                        // The key handle is valid: resend the complete APDU as a signing request.
                        apduCommand = authenticationRequest.getApduCommand((byte)0x03, mU2FDeviceTransport.isExtendedLengthApduSupported());
                                        Log.d(TAG, LogUtil.hexDump("authentication apduCommand", apduCommand.getBytes()));

                        if (mCancel) {
                            return null;
                        }

                        // The second send, in the full signing form, is the one whose payload
                        // becomes the signature data.
                        apduResponse = mU2FDeviceTransport.sendApduCommand(apduCommand);

                        if (mCancel || apduResponse == null) {
                            return null;
                        }

                        if (apduResponse.getBytes() != null) {
                            Log.d(TAG, LogUtil.hexDump("authentication apduResponse", apduResponse.getBytes()));
                        }

                        // A signing answer without success (e.g. user presence still required) is no signature.
                        if (!apduResponse.isStatusSuccess()) {
                            // Any non-success here ends the whole flow with the failed status,
                            // without trying the remaining handles and without the bogus request.
                            publishProgress(R.string.u2f_authentication_failed, 2);
                            return null;
                        }

                        // From here the response is built exactly as in processAuthentication, and
                        // break stops the loop after the first signature.
                        signResponse = new SignResponse();
                        signResponse.setClientData(Base64.encodeToString(new Gson().toJson(authenticationRequest.getClientData()).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                        signResponse.setSignatureData(Base64.encodeToString(apduResponse.getPayloadData(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
                        signResponse.setKeyHandle(Base64.encodeToString(authenticationRequest.getKeyHandle(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));

                        Response response = new Response();
                        response.setRequestId(mRequest.getRequestId());
                        response.setType(Response.TYPE_U2F_SIGN_RESPONSE);
                        response.setResponseData(signResponse);

                        responseIntent = new Intent();
                        responseIntent.putExtra(U2fClientIntent.EXTRA_FIDO_U2F_JSON_RESPONSE, gson.toJson(response));
                        responseIntent.putExtra(U2fClientIntent.EXTRA_AUTHENTICATION_REQUEST_INDEX, authenticationRequest.getRequestIndex());

                        publishProgress(R.string.u2f_authentication_complete, 3);
                        break;

                    } else if (!apduResponse.isStatusBadKeyHandle() && apduResponse.getSw() != null) {
                        // Logged only when the answer is neither bad key handle nor
                        // user-presence-required and carries an SW.
                        Log.d(TAG, LogUtil.hexDump("Error processing authentication request: SW: ", apduResponse.getSw()));
                    }
                }
            } catch (U2fApduException e) {
                // Ignore
                Log.e(TAG, "Error processing authentication request: " + e.getMessage());
            } catch (U2fTransportException e) {
                Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                publishProgress(R.string.nfc_lost_connection, 2);
                return null;
            }
        }

        // No key handle matched: the key is not registered for this request.
        if (responseIntent == null) {
            try {
                // Same fallback as processAuthentication: a transport failure here returns null
                // with the lost-connection text instead of the not-registered status.
                sendBogusRegistrationRequest();

            } catch (U2fApduException e) {
                // Ignore
                Log.e(TAG, "Error processing authentication request: " + e.getMessage());
            } catch (U2fTransportException e) {
                Log.e(TAG, "Error processing authentication request: " + e.getMessage());
                publishProgress(R.string.nfc_lost_connection, 2);
                return null;
            }
            publishProgress(R.string.u2f_authentication_security_key_not_registered, 4);
        }
        return responseIntent;
    }

    /**
     * Sends BOGUS_REGISTRATION_MESSAGE as the data of a command with header bytes 0, 1, 0, 0, only
     * over USB HID or BLE, and ignores the answer; on NFC and other transports it sends nothing,
     * so the caller's not-registered status follows at once.
     */
    private void sendBogusRegistrationRequest()
            throws U2fApduException, U2fTransportException {
        if (mU2FDeviceTransport instanceof U2fHidDeviceTransport || mU2FDeviceTransport instanceof U2fBleDeviceTransport) {
            ApduCommand bogusRegistrationApduCommand = new ApduCommand(
                    (byte) 0,
                    (byte) 1,
                    (byte) 0,
                    (byte) 0,
                    BOGUS_REGISTRATION_MESSAGE,
                    mU2FDeviceTransport.isExtendedLengthApduSupported());

            mU2FDeviceTransport.sendApduCommand(bogusRegistrationApduCommand);
        }
    }

    /**
     * Receiver for a finished request: onSuccess runs on the UI thread from onPostExecute with
     * Activity.RESULT_OK and the Intent a flow built, and it is never called for failure or
     * cancel.
     */
    @Keep
    public interface Callback {

        void onSuccess(int resultCode, Intent result);
    }
}
