package cloud.torviria.almohaisany;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	private ListPreference playModePreference;

	@Override
	public final void a() {
		// Must run after super.onCreate, otherwise it throws.
		if (this.a == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		// Inflate the preference screen, install it and schedule binding it to the list.
		PreferenceScreen screen = this.a.a(d_3, b());
		android.support.v7.preference.d preferenceManager = this.a;
		int i;
		// Only a screen different from the installed one replaces it. i records whether that
		// happened.
		if (screen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = screen;
			i = 1;
		} else {
			i = 0;
		}
		if (i != 0 && screen != null) {
			b = true;
			// Posts message 1 only when none is pending, so repeated calls do not queue
			// duplicates.
			if (c && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}
		// The key must match the one read by PodcastPreferences.getPlayMode.
		playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, because changes made while paused reach no listener.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences preferences = android.support.v7.preference.d.a(getActivity());
		if (preferences != null) {
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key) {
		Preference preference = findPreference(key);

		// Keys not on this screen give null and fail this test, as do non-list preferences. Both
		// are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}

}
