/*
 * Activity that shows the podcast preference fragment under a toolbar with an up button, and
 * offers a static reader for the chosen default play mode.
 */
package cloud.torviria.almohaisany;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Reads "DEFAULT_PLAY_MODE", the key of the fragment's ListPreference, from the default shared
	 * preferences. STREAM is used when the key is unset; a stored value must be a PlayMode
	 * constant name or valueOf throws.
	 */
	public static PlayMode getPlayMode(Context context) {
		PlayMode playMode = PlayMode.STREAM;
		SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (preferences != null) {
			playMode = PlayMode.valueOf(
					preferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
		}
		return playMode;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_preferences_layout);

		// replace rather than add, so a recreated activity swaps in a fresh fragment instead of
		// stacking a second one.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		final ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.show();
			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.setDisplayShowTitleEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
			actionbar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the activity; the call still falls through to super afterwards.
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				break;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityLifecycleHelper.onActivityStop(this);
	}
}
