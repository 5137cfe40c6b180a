/*
 * Preference fragment that inflates the podcast settings and keeps each list preference's summary
 * showing its selected entry label. The summary is set once on resume, because the change listener
 * is registered only between onResume and onPause and fires only on later changes.
 */
package cloud.torviria.almohaisany;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// Inflate the preference screen and install it; the fragment binds it to the list.
		addPreferencesFromResource(R.xml.podcast_preferences);
		// The same key that PodcastPreferences.getPlayMode reads.
		playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getEntry returns the label matching the stored value; that value must match one of the
		// list's entries for toString to succeed.
		playModePreference.setSummary(playModePreference.getEntry().toString());
		SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		// The instanceof test also skips keys with no preference on this screen, where
		// findPreference returns null.
		Preference preference = findPreference(key);

		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}

}
