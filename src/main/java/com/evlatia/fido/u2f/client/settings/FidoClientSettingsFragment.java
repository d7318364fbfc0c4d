/*
 * Builds the preference screen where the user picks which security key transports to use (virtual,
 * NFC, BLE, USB), and keeps the helper entries in one category in line with device state. onCreate
 * inflates the XML and looks up each preference. For each hardware transport it then either
 * attaches a change listener or, if the device lacks the feature, removes that transport's entries
 * and stores false for its flag. The listeners and onResume call checkSecurityKeyTypeSelected,
 * checkNfcState and checkBleState. These add or remove the security-key-required entry, the enable
 * prompts and the location permission prompt. onCreate must run first, since it sets every field
 * those checks use.
 */
package com.evlatia.fido.u2f.client.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.annotation.Keep;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.evlatia.fido.u2f.client.R;
import com.evlatia.ui.UiUtil;

@Keep
public class FidoClientSettingsFragment extends PreferenceFragment implements U2fClientSettings
{
	public static final String KEY_SECURITY_KEY_REQUIRED = "security_key_required";
	
	// BLE & NFC
	public static final String KEY_BLE_ENABLE = "ble_enable";
	public static final String KEY_NFC_ENABLE = "nfc_enable";
	public static final String KEY_PERMISSION_ACCESS_COARSE_LOCATION = "permission_access_coarse_location";
	
	public static final String KEY_PREF_CAT_SECURITY_KEY_TYPES = "pref_cat_security_key_types";
	
	private SharedPreferences mSharePrefs;
	
	private PreferenceCategory mSecurityKeyCategory;
	
	private Preference mPrefVirtualSecurityKey;
	private Preference mPrefSecurityKeyRequired;
	private Preference mPrefNfcSecurityKey;
	private Preference mPrefBleSecurityKey;
	private Preference mPrefUsbSecurityKey;
	
	private Preference mPrefBleEnable;
	private Preference mPrefNfcEnable;
	private Preference mPrefPermissionAccessCoarseLocation;
	
	private boolean mNfcSupported;
	private boolean mBleSupported;
	private boolean mUsbSupported;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// The XML must be inflated before any findPreference call, or every lookup below returns
		// null.
		addPreferencesFromResource(R.xml.pref_fido_client_settings);

		mSharePrefs = getPreferenceManager().getSharedPreferences();

		mSecurityKeyCategory = (PreferenceCategory) findPreference(KEY_PREF_CAT_SECURITY_KEY_TYPES);
		
		mPrefSecurityKeyRequired = findPreference(KEY_SECURITY_KEY_REQUIRED);
		
		mPrefVirtualSecurityKey = findPreference(KEY_USE_VIRTUAL_SECURITY_KEY);
		
		// The check gets newValue because the stored preference still holds the old value while
		// onPreferenceChange runs; returning true lets the new value be saved.
		mPrefVirtualSecurityKey.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				checkSecurityKeyTypeSelected(preference, newValue);
				return true;
			}
		});
		
		mPrefNfcSecurityKey = findPreference(KEY_USE_NFC_SECURITY_KEY);
		
		mPrefNfcEnable = findPreference(KEY_NFC_ENABLE);
		
		// Without NFC hardware, both NFC entries are dropped and the stored flag is forced to
		// false, so isSecurityKeySelected and onResume never count NFC as chosen.
		mNfcSupported = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
		if(mNfcSupported)		
		{
			mPrefNfcSecurityKey.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					checkSecurityKeyTypeSelected(preference, newValue);
					// The cast needs a Boolean value, which a two-state preference such as a
					// checkbox or switch supplies.
					if((Boolean)newValue)
						checkNfcState();
					else
						mSecurityKeyCategory.removePreference(mPrefNfcEnable);

					return true;
				}
			});
		}
		else
		{
			mSecurityKeyCategory.removePreference(mPrefNfcSecurityKey);
			mSecurityKeyCategory.removePreference(mPrefNfcEnable);
			// apply writes to disk later, but the in-memory preferences read by later checks see
			// false at once.
			mSharePrefs.edit().putBoolean(KEY_USE_NFC_SECURITY_KEY, false).apply();
		}
		
		mPrefBleSecurityKey = findPreference(KEY_USE_BLE_SECURITY_KEY);
		
		mPrefBleEnable = findPreference(KEY_BLE_ENABLE);
		
		mPrefPermissionAccessCoarseLocation = findPreference(KEY_PERMISSION_ACCESS_COARSE_LOCATION);
		
		mBleSupported = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
				
		if(mBleSupported)		
		{
			mPrefBleSecurityKey.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					checkSecurityKeyTypeSelected(preference, newValue);
					if((Boolean)newValue)
						checkBleState();
					else
					{
						// checkBleState shows the Bluetooth enable prompt and the location
						// permission prompt only while BLE is in use, so turning BLE off hides
						// both.
						mSecurityKeyCategory.removePreference(mPrefBleEnable);
						
						mSecurityKeyCategory.removePreference(mPrefPermissionAccessCoarseLocation);
					}
						
					return true;
				}
			});
		}
		else
		{
			mSecurityKeyCategory.removePreference(mPrefBleSecurityKey);
			mSecurityKeyCategory.removePreference(mPrefBleEnable);
			mSecurityKeyCategory.removePreference(mPrefPermissionAccessCoarseLocation);
			mSharePrefs.edit().putBoolean(KEY_USE_BLE_SECURITY_KEY, false).apply();
		}
		
		// Runtime permissions exist only from Android M on; on older versions the entry gets no
		// click action, and checkBleState removes it.
		if(UiUtil.isAndroidMinVersion(Build.VERSION_CODES.M))
		{
			mPrefPermissionAccessCoarseLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference preference)
				{
					// The entry is removed only when checkBleState next runs and finds the
					// permission granted.
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
					return true;
				}
			});
		}
		
		mPrefUsbSecurityKey = findPreference(KEY_USE_USB_SECURITY_KEY);
		
		mUsbSupported = getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
		if(mUsbSupported)		
		{
			mPrefUsbSecurityKey.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					checkSecurityKeyTypeSelected(preference, newValue);

					return true;
				}
			});
		}
		else
		{
			mSecurityKeyCategory.removePreference(mPrefUsbSecurityKey);
			mSharePrefs.edit().putBoolean(KEY_USE_USB_SECURITY_KEY, false).apply();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Rechecking on each resume lets the screen pick up changes made elsewhere, such as NFC or
		// Bluetooth turned on in system settings.
		checkSecurityKeyTypeSelected();
		
		if(mNfcSupported)
		{
			if(mSharePrefs.getBoolean(KEY_USE_NFC_SECURITY_KEY, false))
				checkNfcState();
			else
				mSecurityKeyCategory.removePreference(mPrefNfcEnable);
		}

		if (mBleSupported)
		{
			if(mSharePrefs.getBoolean(KEY_USE_BLE_SECURITY_KEY, false))
				checkBleState();
			else
			{
				mSecurityKeyCategory.removePreference(mPrefBleEnable);
				mSecurityKeyCategory.removePreference(mPrefPermissionAccessCoarseLocation);
			}
		}
	}
	
	/**
	 * With a null preference, reads all four stored flags; otherwise uses newValue in place of the
	 * stored flag of the preference being changed. Example: USB alone is stored true and the user
	 * unticks it; USB then counts as false, the other three stored flags are false, and the result
	 * is false.
	 */
	private boolean isSecurityKeySelected(Preference preference, Object newValue)
	{
		if(preference == null)
		{
			return mSharePrefs.getBoolean(KEY_USE_VIRTUAL_SECURITY_KEY, false) 
					|| mSharePrefs.getBoolean(KEY_USE_NFC_SECURITY_KEY, false) 
					|| mSharePrefs.getBoolean(KEY_USE_BLE_SECURITY_KEY, false) 
					|| mSharePrefs.getBoolean(KEY_USE_USB_SECURITY_KEY, false);	
		}
		else
			return (preference == mPrefVirtualSecurityKey ? (Boolean)newValue : mSharePrefs.getBoolean(KEY_USE_VIRTUAL_SECURITY_KEY, false))
					|| (preference == mPrefNfcSecurityKey ? (Boolean)newValue : mSharePrefs.getBoolean(KEY_USE_NFC_SECURITY_KEY, false)) 
					|| (preference == mPrefBleSecurityKey ? (Boolean)newValue : mSharePrefs.getBoolean(KEY_USE_BLE_SECURITY_KEY, false)) 
					|| (preference == mPrefUsbSecurityKey ? (Boolean)newValue : mSharePrefs.getBoolean(KEY_USE_USB_SECURITY_KEY, false));	
	}
	
	private void checkSecurityKeyTypeSelected()
	{
		checkSecurityKeyTypeSelected(null, null);
	}
	/**
	 * When a key is selected, the required entry is removed (removing an absent entry does
	 * nothing). Otherwise it is re-added only if findPreference shows it missing, so it is never
	 * added twice.
	 */
	private void checkSecurityKeyTypeSelected(Preference preference, Object newValue)
	{
		if(isSecurityKeySelected(preference, newValue))
			mSecurityKeyCategory.removePreference(mPrefSecurityKeyRequired);
		else
			if(findPreference(KEY_SECURITY_KEY_REQUIRED) == null)
				mSecurityKeyCategory.addPreference(mPrefSecurityKeyRequired);
	}
	
	private void checkNfcState()
	{
		if (mPrefNfcEnable != null)
		{
			// Only reached on paths guarded by mNfcSupported, which it relies on for a non-null
			// adapter.
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
			if (nfcAdapter.isEnabled())
				mSecurityKeyCategory.removePreference(mPrefNfcEnable);
			else
				mSecurityKeyCategory.addPreference(mPrefNfcEnable);
		}
	}
	
	private void checkBleState()
	{
		if (mPrefBleEnable != null)
		{
			// Only reached on paths guarded by mBleSupported, so a Bluetooth adapter is expected
			// to exist.
			BluetoothManager bluetoothManager = (BluetoothManager)getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
			if (bluetoothAdapter.isEnabled())
				mSecurityKeyCategory.removePreference(mPrefBleEnable);
			else
				mSecurityKeyCategory.addPreference(mPrefBleEnable);
		}
		
		if(mPrefPermissionAccessCoarseLocation != null)
		{
			// Before M, the location permission is granted at install time, so the prompt is
			// always removed there.
			if(UiUtil.isAndroidMinVersion(Build.VERSION_CODES.M))
			{
				if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
					mSecurityKeyCategory.removePreference(mPrefPermissionAccessCoarseLocation);
				else
				{
					// The guard keeps the permission entry from being added a second time while it
					// is already shown.
					if(findPreference(KEY_PERMISSION_ACCESS_COARSE_LOCATION) == null)
						mSecurityKeyCategory.addPreference(mPrefPermissionAccessCoarseLocation);
				}
			}
			else
				mSecurityKeyCategory.removePreference(mPrefPermissionAccessCoarseLocation);
		}
	}
}
