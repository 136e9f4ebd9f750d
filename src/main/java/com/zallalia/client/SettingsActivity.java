package com.zallalia.client;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The "auto_add" and "notify" check boxes, kept in the "Preferences" shared preferences that
 * WifiReceiver reads.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("Preferences");
		addPreferencesFromResource(R.layout.preferences);
	}
}
