/*
 * Builds the settings screen from the preferences XML resource. PreferenceActivity saves each edit
 * to the default shared preferences under that preference's key.
 */
package au.edu.telritix.itls.diaryapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over the default preferences: firstName, lastName, activeCode and showTrips.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
