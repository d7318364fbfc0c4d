/*
 * Hosts FidoClientSettingsFragment as the whole content view of the activity.
 */
package com.evlatia.fido.u2f.client.settings;

import android.app.Activity;
import android.os.Bundle;

/**
 * The FIDO U2F client's home-screen entry: shows the security key type switches.
 */
public class FidoClientSettingsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Runs only on first creation; after a recreation the fragment manager restores the
		// fragment itself, and adding another would stack a duplicate.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction().replace(android.R.id.content, new FidoClientSettingsFragment()).commit();
		}
	}
}
