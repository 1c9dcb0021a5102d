/*
 * Shows the preference screen by placing PrefsFragment, which inflates R.xml.preferences, into the
 * activity's content view.
 */
package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.dorvalix.hpsmarts.R;

/**
 * Settings screen over the default SharedPreferences ("download_data" is read by Config.canDownloadData).
 */
public class PrefsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation because the framework restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PrefsFragment())
					.commit();
		}
	}

	/**
	 * Only PrefsFragment may be started by class name through this activity; any other fragment
	 * name is refused.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return PrefsFragment.class.getName().equals(fragmentName);
	}

	public static class PrefsFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
		}
	}
}
