/*
 * Offers an NFC reader as one entry of the key list and turns each tag the reader sees into a U2F
 * request. The constructor decides once whether NFC can be used. start adds the reader row and
 * turns on reader mode, and stop turns reader mode off. onTagDiscovered, called by the platform
 * for each tag, builds a device transport and hands it, with the reader row, to the callback.
 * start must run before a tag is seen, since the reader row it creates is where requests and
 * errors report.
 */
package com.evlatia.fido.u2f.client.nfc;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.evlatia.fido.u2f.client.U2fClientTransport;
import com.evlatia.fido.u2f.client.U2fTransportException;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;

public class U2fNfcClientTransport extends U2fClientTransport implements NfcAdapter.ReaderCallback {
    private static final String TAG = "U2fNfcClientTransport";

    private NfcAdapter mNfcAdapter = null;
    private PendingIntent mNfcPendingIntent;
    private IntentFilter[] mNfcIntentFilters;
    private String[][] mNfcTechLists;
    private boolean mGotoNfcSettings = false;
    private boolean mNfcSupported = false;
    private boolean mNfcEnabled = false;
    private U2fSecurityKey mNfcSecurityKey;

    public U2fNfcClientTransport(Callback callback) {
        super(callback);
        Log.v(TAG, "U2fNfcClientTransport([activity]): START");

        // Without the NFC feature, or with NFC switched off, mNfcAdapter stays or becomes null,
        // which turns start and stop into no-ops and keeps the reader row out of the list.
        if (mCallback.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)){
            mNfcAdapter = NfcAdapter.getDefaultAdapter(mCallback.getActivity());
            mNfcSupported = true;

            if (!mNfcAdapter.isEnabled()) {
                mNfcAdapter = null;
                mNfcEnabled = false;
            }else{
                mNfcEnabled = true;

                Intent nfcIntent = new Intent(mCallback.getActivity(), mCallback.getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mNfcPendingIntent = PendingIntent.getActivity(mCallback.getActivity(), 0, nfcIntent, 0);

                // Setup the intent filter to identify a tag (filter list can be null)
                IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
                try {
                    ndef.addDataType("*/*");    // Handles all MIME based dispatches. You should specify only the ones that you need.
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new RuntimeException("fail", e);
                }

                IntentFilter filterTech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
                try {
                    filterTech.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new RuntimeException("fail", e);
                }
                // Setup the intent filter to identify a tag (filter list can be null)
                IntentFilter filterTag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
                try {
                    filterTag.addDataType("*/*");
                } catch (IntentFilter.MalformedMimeTypeException e) {
                    throw new RuntimeException("fail", e);
                }

                mNfcIntentFilters = new IntentFilter[]{ndef, filterTech, filterTag};

                mNfcTechLists = new String[][] { new String[] { IsoDep.class.getName() }};



                mNfcIntentFilters = null;
                mNfcTechLists = null;
            }
        }else{
            mNfcSupported = false;
        }
    }

    @Override
    public void updateUi() {
        // Only logs; nothing on screen changes here.
        Log.v(TAG, "updateUi([]): START");
    }

    @Override
    public void start() {
        Log.v(TAG, "start([]): START");
        if (mNfcAdapter != null) {
            mNfcSecurityKey = new U2fSecurityKey("nfc",
                    "NFC Reader",
                    "Tap NFC device to activate.");
            // The row is added before reader mode starts, so a tag seen at once already has a row
            // to report to. Reader mode then reads NFC-A and NFC-B tags and skips the NDEF check.
            mCallback.addSecurityKeyToList(mNfcSecurityKey);

            // Reader mode hands each discovered tag to onTagDiscovered.
            mNfcAdapter.enableReaderMode(mCallback.getActivity(), this, NfcAdapter.FLAG_READER_NFC_A
                    | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    public void stop() {
        Log.v(TAG, "stop([]): START");
        if (mNfcAdapter != null) {
            // Turns reader mode off for the callback's activity, after which onTagDiscovered is no
            // longer called.
            mNfcAdapter.disableReaderMode(mCallback.getActivity());
        }
    }

    /**
     * Runs off the UI thread: connects to the tag and selects the U2F applet, then starts the
     * request task on the UI thread.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        Log.v(TAG, "onTagDiscovered([tag]): START");
        try {
            // Built on the reader's thread, so the tag work stays off the UI thread; only the
            // hand-over below runs on the UI thread.
            final U2fNfcDeviceTransport deviceTransport = new U2fNfcDeviceTransport(tag);
            mCallback.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // startU2fRequestTask runs on the UI thread, and the reader row goes with the
                    // transport so that the request reports its status there.
                    mCallback.startU2fRequestTask(deviceTransport, mNfcSecurityKey);
                }
            });
        } catch (U2fTransportException e) {
            // A tag that cannot be used marks the reader row failed (status code 2) with the error
            // text. setStatus posts to the UI thread, so calling it from this thread is allowed.
            mNfcSecurityKey.setStatus(e.getMessage(), 2);
        }
    }
}
