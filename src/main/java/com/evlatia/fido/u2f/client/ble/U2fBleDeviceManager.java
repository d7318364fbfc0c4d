package com.evlatia.fido.u2f.client.ble;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.evlatia.fido.u2f.ble.U2fBle;
import com.evlatia.fido.u2f.client.R;
import com.evlatia.fido.u2f.client.keylist.U2fSecurityKey;
import com.evlatia.ui.UiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tracks U2F security keys found by BLE scanning, one entry per BluetoothDevice, and reports
 * bond-state changes to the Listener. It also starts and stops scanning as the Bluetooth adapter
 * turns on and off.
 */
public class U2fBleDeviceManager {
    private static final String TAG = "U2fBleDeviceManager";

    // Listener interface to notify Bluetooth security key device scanner events.
    public interface Listener {
        void onNotBonded(U2fBleDevice u2fBleDevice);

        void onBonding(U2fBleDevice u2fBleDevice);

        void onAttach(U2fBleDevice u2fBleDevice);

        void onDetach(U2fBleDevice u2fBleDevice);
    } // end Listener interface

    private boolean mBleEnabled = false;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner = null;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    private List<ScanFilter> mScanFilterList;
    private ScanSettings mScanSettings;
    private boolean mScanningEnabled = false;

    private final Activity mActivity;
    private final U2fSecurityKey mU2fSecurityKey;
    private final Listener mListener;

    /**
     * Holds only devices seen since scanning last started; stopLeScanning empties it. Entries are
     * added under its own lock in addDevice.
     */
    private final Map<BluetoothDevice, U2fBleDevice> mU2fBleDeviceMap = new HashMap<>();

    private final SharedPreferences mSharedPref;

    public U2fBleDeviceManager(Activity activity, U2fSecurityKey u2fSecurityKey, Listener listener) {
        Log.v(TAG, "U2fBleDeviceManager([activity, listener]): START");
        mActivity = activity;
        mU2fSecurityKey = u2fSecurityKey;
        mListener = listener;

        mSharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

        BluetoothManager bluetoothManager = (BluetoothManager)mActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Initialize scanner; mScanCallback.
        initLeScanner();

        Log.v(TAG, "U2fBleDeviceManager([activity, listener]): END");
    }

    /**
     * Sets mBleEnabled, which is true only when the adapter is on and, from Android 6.0, coarse
     * location is granted. It also sets the status text and click action; on 6.0+ with the
     * permission granted, the status is left as it was.
     */
    private void checkBluetoothAdapter() {
        // Check if BLE is enabled.
        mBleEnabled = mBluetoothAdapter.isEnabled();

        if (!mBleEnabled) {
            Log.v(TAG, "checkBluetoothAdapter([]): BLE NOT ENABLED.");

            // Update the status text to indicate that Bluetooth is disabled, allow user to enable it.
            mU2fSecurityKey.setStatus(mActivity.getString(R.string.is_disabled_click_to_enable, "Bluetooth"),
                    4);
            mU2fSecurityKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // The enable request is sent with this local code, 0xFFFF, not the class
                    // constant.
                    int REQUEST_ENABLE_BT = 0xFFFF; // Request code used for the Bluetooth enable request.
                    mActivity.startActivityForResult(intentBtEnabled, REQUEST_ENABLE_BT);
                }
            });
        } else if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.M)) {
            // Check that the app has permission to use the device's location, which is required for scanning for BLE devices.
            // M: Android 6.0.
            if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "checkBluetoothAdapter([]): BLE requires device location permission.");
                // A missing permission counts as disabled, so startScan and the STATE_ON receiver
                // will not start scanning.
                mBleEnabled = false;

                // Update the status text to indicate that the app requires the Location permission , allow user to grant it.
                mU2fSecurityKey.setStatus("Bluetooth requires permission to access this device's location. Click here to grant permission.",
                        4);
                mU2fSecurityKey.setOnClickListener(new View.OnClickListener() {
                    @TargetApi(Build.VERSION_CODES.M)
                    @Override
                    public void onClick(View view) {
                        // The result goes to the activity's onRequestPermissionsResult with this
                        // request code.
                        mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
                    }
                });
            }
        } else {
            mU2fSecurityKey.setStatus("Bluetooth idle.", 4);
            mU2fSecurityKey.setOnClickListener(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initLeScanner() {
        // Initialize Bluetooth low energy scanner.

        if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP)) {
            // This is null while Bluetooth is off, which is why startScan and the STATE_ON
            // receiver call initLeScanner again.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            Log.d(TAG, "initLeScanner: mBluetoothLeScanner: " + mBluetoothLeScanner);


            // Only advertisers of the U2F authenticator service are reported, here by the filter, on
            // the older LeScanCallback path by the service UUID given to startLeScan.
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(U2fBle.U2F_SERVICE_PARCEL_UUID).build();
            mScanFilterList = new ArrayList<>(1);
            mScanFilterList.add(scanFilter);

            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
            // Zero delivers each result at once instead of batching.
            builder.setReportDelay(0L);
            if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.M)) {
                // ALL_MATCHES reports every advertisement, so addDevice runs repeatedly for the
                // same device. That repetition refreshes the scan time and lets addDevice see a
                // bond that completes later.
                builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                builder.setMatchMode(ScanSettings.MATCH_MODE_STICKY);
            }
            mScanSettings = builder.build();

            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // The advertising data is logged only the first time a device is seen.
                    if (!mU2fBleDeviceMap.containsKey(result.getDevice())) {
                        Log.d(TAG, "onScanResult: scanRecord:\n" + scanRecordDump(result.getScanRecord().getBytes()));
                    }

                    addDevice(result.getDevice());
                }

                @Override
                public void onScanFailed(int errorCode) {
                    Log.v(TAG, "onScanFailed([errorCode: " + errorCode + "]): START");

                    switch (errorCode) {
                        case SCAN_FAILED_ALREADY_STARTED:
                            Log.d(TAG, "onScanFailed: SCAN_FAILED_ALREADY_STARTED");
                            break;
                        case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                            Log.d(TAG, "onScanFailed: SCAN_FAILED_APPLICATION_REGISTRATION_FAILED");
                            break;
                        case SCAN_FAILED_INTERNAL_ERROR:
                            Log.d(TAG, "onScanFailed: SCAN_FAILED_INTERNAL_ERROR");
                            break;
                        case SCAN_FAILED_FEATURE_UNSUPPORTED:
                            Log.d(TAG, "onScanFailed: SCAN_FAILED_FEATURE_UNSUPPORTED");
                            break;
                        default:
                            Log.d(TAG, "onScanFailed: SCAN_FAILED_UNKNOWN: " + errorCode);
                    }
                }
            };

        } else { // Scanner initialization for Android API levels below 21:
            mLeScanCallback =
                    new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                            Log.v(TAG, "onLeScan([device, rssi, scanRecord]): START");

                            if (!mU2fBleDeviceMap.containsKey(device)) {
                                Log.d(TAG, "onLeScan: scanRecord:\n" + scanRecordDump(scanRecord));
                            }

                            addDevice(device);
                        }
                    };
        }
    }

    /**
     * Bond-state handling. A first sighting with BOND_NONE adds the device and asks the listener
     * to bond. BOND_BONDING is reported only for devices already in the map, and again on every
     * scan result while bonding lasts. BOND_BONDED fires onAttach once per map entry, whether the
     * bond is new or the device was first seen already bonded. All listener calls run while the
     * map lock is held.
     */
    private void addDevice(BluetoothDevice device) {
        int bondState = device.getBondState();
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                synchronized (mU2fBleDeviceMap) {
                    if (mU2fBleDeviceMap.containsKey(device)) {
                        U2fBleDevice u2fBleDevice = mU2fBleDeviceMap.get(device);
                        u2fBleDevice.updateTimeScanned();
                    } else {
                        // Device was not previously bonded.
                        Log.d(TAG, "Bond State: BOND_NONE");

                        U2fBleDevice u2fBleDevice = new U2fBleDevice(mActivity, device);
                        u2fBleDevice.setBonded(false);
                        mU2fBleDeviceMap.put(device, u2fBleDevice);

                        // Notify the listener to attempt bonding.
                        mListener.onNotBonded(u2fBleDevice);
                    }
                }
                break;
            case BluetoothDevice.BOND_BONDING:
                // Device in process of bonding.
                Log.d(TAG, "Bond State: BOND_BONDING");

                synchronized (mU2fBleDeviceMap) {
                    if (mU2fBleDeviceMap.containsKey(device)) {
                        U2fBleDevice u2fBleDevice = mU2fBleDeviceMap.get(device);
                        u2fBleDevice.updateTimeScanned();

                        // Notify the listener that bonding is in progress.
                        mListener.onBonding(u2fBleDevice);
                    }
                }
                break;
            case BluetoothDevice.BOND_BONDED:
                // Device is bonded.
                synchronized (mU2fBleDeviceMap) {
                    if (mU2fBleDeviceMap.containsKey(device)) {
                        U2fBleDevice u2fBleDevice = mU2fBleDeviceMap.get(device);
                        u2fBleDevice.updateTimeScanned();

                        // Check if this bond has just occurred or was bonded previously during a prior scan iteration.
                        if (!u2fBleDevice.isBonded()) {
                            // Device bond state has just changed from not bonded or bonding to bonded.
                            Log.d(TAG, "Bond State: newly BOND_BONDED");
                            u2fBleDevice.setBonded(true);

                            // Notify the listener that the device is bonded.
                            mListener.onAttach(u2fBleDevice);
                        }
                    } else {
                        // This bonded device was not already present in the mU2fBleDeviceMap map.
                        Log.d(TAG, "Bond State: previously BOND_BONDED");

                        U2fBleDevice u2fBleDevice = new U2fBleDevice(mActivity, device);
                        u2fBleDevice.updateTimeScanned();
                        mU2fBleDeviceMap.put(device, u2fBleDevice);

                        Log.d(TAG, "addDevice: ADDED: device.getName(): " + device.getName());
                        u2fBleDevice.setBonded(true);

                        // Notify the listener that the device is bonded.
                        mListener.onAttach(u2fBleDevice);
                    }
                }
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void startScan() {
        Log.v(TAG, "startScan([]): START");

        // Set before the adapter check, so the STATE_ON receiver resumes scanning even when
        // Bluetooth was off when startScan ran.
        mScanningEnabled = true;

        // Check enables and set flags accordingly.
        checkBluetoothAdapter();

        // setup a filter for Bluetooth events:
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered on every call and unregistered in stopScan, so startScan and stopScan must
        // alternate. unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        mActivity.registerReceiver(mBluetoothAdapterReceiver, filter);

        if (mBleEnabled) {
            // Initialize the LE scanner if it was not available before.
            if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP) && mBluetoothLeScanner == null) {
                initLeScanner();
            }
            startLeScanning();
        }
    }

    private void startLeScanning() {
        Log.v(TAG, "startLeScanning([]): START");

        if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP)) {
            mBluetoothLeScanner.startScan(mScanFilterList, mScanSettings, mScanCallback);
        } else {
            mBluetoothAdapter.startLeScan(new UUID[]{U2fBle.SERVICE_U2F_AUTHENTICATOR_UUID}, mLeScanCallback); // deprecated in API 21; used for API levels below 21.
        }

        mU2fSecurityKey.setStatus("Bluetooth scanning for devices.", 0);
        mU2fSecurityKey.setOnClickListener(null);
        Log.d(TAG, "startScan([]): Started BLE scanning.");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopScan() {
        Log.v(TAG, "stopScan([]): START");
        mScanningEnabled = false;

        // Un-register the Bluetooth event filter.
        mActivity.unregisterReceiver(mBluetoothAdapterReceiver);

        // Scanning was started only when mBleEnabled was true; TURNING_OFF clears the flag after
        // stopping it.
        if (mBleEnabled) {
            stopLeScanning();
        }
    }

    private void stopLeScanning() {
        Log.v(TAG, "stopLeScanning([]): START");

        if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP)) {
            mBluetoothLeScanner.stopScan(mScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback); // deprecated in API 21; used for API levels below 21.
        }

        // After a restart every device counts as new again, so bonded keys get onAttach again.
        synchronized (mU2fBleDeviceMap) {
            mU2fBleDeviceMap.clear();
        }

        mU2fSecurityKey.setStatus("Bluetooth idle.", 0);
        mU2fSecurityKey.setOnClickListener(null);
        Log.d(TAG, "stopScan([]): Stopped BLE scanning.");
    }

    private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "onReceive: Bluetooth off");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "onReceive: Turning Bluetooth off...");
                        // Cleared before stopping, so a later stopScan does not stop scanning a
                        // second time.
                        mBleEnabled = false;

                        // If we were scanning before Bluetooth was disabled, stop BLE scanning.
                        if (mScanningEnabled) {
                            stopLeScanning();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "onReceive: Bluetooth on");
                        // Runs the permission check again as well as the adapter check.
                        checkBluetoothAdapter();

                        if (mBleEnabled) {
                            // Check whether scanning has been enabled
                            if (mScanningEnabled) {

                                // Initialize the LE scanner if it was not available before.
                                if (UiUtil.isAndroidMinVersion(Build.VERSION_CODES.LOLLIPOP) && mBluetoothLeScanner == null) {
                                    initLeScanner();
                                }

                                startLeScanning();
                            } else {
                                mU2fSecurityKey.setStatus("Bluetooth idle.", 0);
                                mU2fSecurityKey.setOnClickListener(null);
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "onReceive: Turning Bluetooth on...");
                        break;
                } // end switch(state)
            } // end if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
        } // end BroadcastReceiver onReceive(context, intent)
    }; // end BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver();

    /**
     * Formats advertising data for logging. Each AD structure is a length byte, then a type byte,
     * then length-1 data bytes. For example, 02 01 06 prints as "02 01 06 «Flags»", and idx moves
     * on by 3. A zero length byte, or a last length byte without its type byte, ends the walk; a
     * structure cut short prints the bytes that are there.
     */
    private String scanRecordDump(byte[] scanRecord) {
        int idx = 0;
        StringBuilder sb = new StringBuilder();
        while (true) {
            int length = scanRecord[idx] & 0xFF;
            if (length == 0 || idx + 1 >= scanRecord.length) {
                break;
            }
            String dataTypeName = getDataTypeName(scanRecord[idx+1]);
            sb.append(String.format("%02X %02X ", scanRecord[idx], scanRecord[idx+1]));
            for (int idx2 = idx + 2; idx2 <= length + idx && idx2 < scanRecord.length; idx2++) {
                sb.append(String.format("%02X", scanRecord[idx2]));
            }
            sb.append(String.format(" %s\n", dataTypeName));
            idx += length + 1;
            if (idx >= scanRecord.length) {
                break;
            }
        }

        return sb.toString();
    } // end scanRecordDump(byte[] scanRecord)

    /**
     * Used only for logging; type codes not listed give «UNKNOWN».
     */
    private String getDataTypeName(byte dataTypeValue) {
        String dataTypeName = "«UNKNOWN»";
        switch (dataTypeValue) {
            case (byte)0x01: dataTypeName = "«Flags»"; break;
            case (byte)0x02: dataTypeName = "«Incomplete List of 16-bit Service Class UUIDs»"; break;
            case (byte)0x03: dataTypeName = "«Complete List of 16-bit Service Class UUIDs»"; break;
            case (byte)0x04: dataTypeName = "«Incomplete List of 32-bit Service Class UUIDs»"; break;
            case (byte)0x05: dataTypeName = "«Complete List of 32-bit Service Class UUIDs»"; break;
            case (byte)0x06: dataTypeName = "«Incomplete List of 128-bit Service Class UUIDs»"; break;
            case (byte)0x07: dataTypeName = "«Complete List of 128-bit Service Class UUIDs»"; break;
            case (byte)0x08: dataTypeName = "«Shortened Local Name»"; break;
            case (byte)0x09: dataTypeName = "«Complete Local Name»"; break;
            case (byte)0x0A: dataTypeName = "«Tx Power Level»"; break;
            case (byte)0x0D: dataTypeName = "«Class of Device»"; break;
            case (byte)0x14: dataTypeName = "«List of 16-bit Service Solicitation UUIDs»"; break;
            case (byte)0x16: dataTypeName = "«Service Data»"; break;
        } // end switch( dataTypeValue );
        return dataTypeName;
    } // end getDataTypeName( byte dataTypeValue );

    // BLE scanner permissions request constants:
    private static final int REQUEST_ENABLE_BT = 1; // Checking if Bluetooth is enabled.
    public static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 1; // Checking if the app has permission to access the coarse location of the device.

} // end public class U2fBleDeviceManager;
