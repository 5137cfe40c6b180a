package cloud.torviria.almohaisany;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Audio episode player
 */
public class Podcast25913_Episode extends AndromoActivity
{
	int classIndex = -1;
	private int trackIndex = -1;
	private Playlist playlist;
	private boolean audioConnected;
	private boolean audioBindPending;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheConnected;
	private boolean cacheBindPending;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private static boolean downloadEnabled;
	private boolean shareEnabled = false;
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private PlayMode playMode = PlayMode.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * 0xdf alpha makes the default tint slightly translucent white.
	 */
	private int tintColor = Color.WHITE & 0xdfffffff;
	private int toolbarColor;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	final class PlayClickListener
	implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			startPlayEpisode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final class PauseClickListener
	implements View.OnClickListener
	{
		@Override
		public final void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * <p>Returns the seek bar control.</p>
	 * @return The seek bar.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	@Override
	public void onBackPressed()
	{
		// finish() comes before super.onBackPressed(), so back always closes this activity.
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// Switch on the ID of the item, to get what the user selected.
		switch (id)
		{
			case 11:
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// Download the episode and then autoplay
						// Create a PendingIntent to start this activity
						// with the playlist and index of the episode.
						int requestCode = NotificationIds.nextId();
						PendingIntent pendingIntent = Podcast25913.createPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);

						// Start downloading the episode
						// and pass it the pending intent.
						if (cacheService != null)
						{
							cacheService.download(getCurrentUri(), false, true, pendingIntent);
						}
						else
						{
							// Download and autoplay through a temporary service instance.
							Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", getCurrentUri());
							intent.putExtra("cloud.torviria.almohaisany.extra.AUTOPLAY", true);
							intent.putExtra("cloud.torviria.almohaisany.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}

						break;
					}
				}

				return true;
			case 12:
				if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false);
				}
				else
				{
					// Download only through a temporary service instance.
					Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", getCurrentUri());
					intent.putExtra("cloud.torviria.almohaisany.extra.AUTOPLAY", false);
					startService(intent);
				}

				return true;
			case 13:

				// Cancel download
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}

				return true;
			case 14:
				startPlayEpisode(PlayMode.STREAM);
				break;
			case 15:
				startPlayEpisode(playMode);
				break;
			case 16:
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}

				return true;
			case 17:

				// Stop
				if (isPlaylistActive())
				{
					// Tell service to stop playback.
					Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				return true;
			case 18:

				// Rewind to beginning
				if (isPlaylistActive())
				{
					// Reset progress
					audioService.seekTo(0);

					// Store new progress in cache
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem current = playlist.getCurrentItem();
							if (current != null)
							{
								cacheService.setProgress(current.uri, 0);
							}
						}
					}

					// Reset seek bar and time on screen
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return true;
			case 19:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentUri());
				}
				else
				{
					// Delete through a temporary service instance.
					Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}

		// Reached only through the break statements: case 11 with an existing item, and cases 14
		// and 15. Every other case returns directly.
		getActivityTitleForAnalytics();
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast25913_activity_title);

		// Inflate widget layout /////////////////////////////////////////////
		ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated layout keeps the id from its own layout file.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null)
			{
				controls.setVisibility(View.GONE);
			}
		}

		// Play button ///////////////////////////////////////////////////////
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the controls opens the context menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		// Pause button //////////////////////////////////////////////////////
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Find the position of the podcast activity in the class list
		if (classIndex == -1)
		{
			// classIndex stays -1 when the podcast class is not in any list. It is passed to
			// ActivityTitles.getTitle in displayTrack.
			int[] classArrays = {R.array.activity_000_classes};
			int classNumber = -1;
			for (int x = 0; x <= classArrays.length - 1; ++x)
			{
				int found = -1;
				int cn = 0;
				for (String klass : getResources().getStringArray(classArrays[x]))
				{
					if (("cloud.torviria.almohaisany.Podcast25913".equals(getPackageName() + "." + klass)))
					{
						found = cn;
						break;
					}
					cn++;
				} // next episode class
				if (found > -1)
				{
					classNumber = found;
					break;
				}
			} // next class array

			classIndex = classNumber;
		}

		if (savedInstanceState != null)
		{
			// What to restore if the activity has to be re-created
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1))
			{
				displayTrack(this.trackIndex);
			}
		}

		if ((playlist != null) && (trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast25913_PlaylistManager.getCurrentPlaylist();
				displayTrack(trackIndex);
			}
		}

		ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Route the volume control to the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// Add context menu items
		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if ((cacheService != null) && (playlist != null))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if ((item != null) && item.isCacheable() && !cacheService.isAvailable(getCurrentUri()))
			{
				// Check if download disabled in preferences
				if (downloadEnabled && canDownload(getCurrentUri()))
				{
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String uri = getCurrentUri();

				// Offer streaming unless the episode is already streamed, downloaded or playing
				boolean add = false;
				if (cacheService != null)
				{
					CacheItem.CacheState state = cacheService.getStatus(uri);
					// Streaming is offered only when the episode is not already streaming,
					// downloading, downloaded, playing or paused.
					add = (state != CacheItem.CacheState.STREAMING) && (state != CacheItem.CacheState.DOWNLOADING)
							&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING)
							&& (state != CacheItem.CacheState.PAUSED);
				}

				if (add)
				{
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				// isCurrentTrackPlaying() is false whenever audioService is null, so it guards the
				// audioService calls after it.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Add the "Stop" option
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
			else if (audioService == null)
			{
				// Start playing
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				// Start playing if not already playing, or playing a different track.
				if (!isCurrentTrackPlaying() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}

				// Currently playing this track, let user pause or stop
				if (isCurrentTrackPlaying() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				// Add the "Stop" option
				if (isCurrentTrackPlaying())
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}

			if (seekBar != null)
			{
				if (seekBar.getProgress() > 0)
				{
					addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
				}
			}

			// cacheService is non-null here because of the enclosing check.
			if (cacheService.isAvailable(getCurrentUri()))
			{
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	private static void addMenuItem(ContextMenu menu, int id, int labelResourceId)
	{
		// Several branches can add the same id (16 and 17 above). Checking by id keeps each item
		// in the menu once. Ids 11 to 19 are the ones onContextItemSelected handles.
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE, id, Menu.NONE, labelResourceId);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Apply settings /////////////////////////////////////////////////
		if (!shareEnabled)
		{
			menu.removeItem(R.id.share);
		}
		else
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		ActivityLifecycleHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast25913_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * <p>Returns the current cache state for the given uri,
	 * or returns the default state if the item is not in cache.</p>
	 * @param uri       The uri to check state for.
	 * @param fallback  The default state.
	 * @return The state in cache, or the default state otherwise.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState fallback)
	{
		// NONE means the cache does not track this uri, so the fallback is used. Any tracked state
		// wins: an episode that is still downloading shows DOWNLOADING rather than PLAYING.
		CacheItem.CacheState state = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheState.NONE;
		return (state != CacheItem.CacheState.NONE) ? state : fallback;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// A null playlist from the manager keeps the current one. A missing TRACK_INDEX (-1)
			// keeps the shown track.
			Playlist playlist = Podcast25913_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				this.playlist = playlist;
			}

			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				displayTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				if (playlist != null)
				{
					// Find the currently playing track and switch the view to that track.
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						displayTrack(currentTrackIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				return true;
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			case R.id.share:
			{
				String title = "";
				String playerText = getTitle().toString();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null)
					{
						title = currentItem.title;
						String author = currentItem.author;
						String album = currentItem.album;
						String date = currentItem.date;
						boolean hasAuthor = (author != null) && (author.length() > 0);
						boolean hasAlbum = (album != null) && (album.length() > 0);
						boolean hasDate = (date != null) && (date.length() > 0);
						// Builds "Title (Author, Album, <date>) url", leaving out empty parts. A
						// date that cannot be parsed is dropped, so a date-only entry gives "Title
						// () url".
						if (hasAuthor || hasAlbum || hasDate)
						{
							// Show title (author, album, date)
							title += " (";
							if (hasAuthor)
							{
								title += author;
								if (hasAlbum)
								{
									title += ", " + album;
								}

								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date pubDate = DateParser.parse(date);
									if (pubDate != null)
									{
										title += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate)
							{
								Date pubDate = DateParser.parse(date);
								if (pubDate != null)
								{
									title += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							title += ")";
						}

						title += " ";
						title += currentItem.uri;
					}

					// With a playlist present, the share text is rebuilt from the item; getTitle()
					// is used only when there is no playlist.
					playerText = title;
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, playerText));
				startActivity(shareIntent);
				return true;
			}
			case R.id.stop:
				if (isPlaylistActive())
				{
					// Tell service to stop playback.
					Intent stopIntent = new Intent("cloud.torviria.almohaisany.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;
			case R.id.rewind:
				if (isPlaylistActive())
				{
					// Reset progress
					audioService.seekTo(0);

					// Store new progress in cache
					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem current = playlist.getCurrentItem();
							if (current != null)
							{
								cacheService.setProgress(current.uri, 0);
							}
						}
					}

					// Reset seek bar and time on screen
					if (getSeekBar() != null)
					{
						if (isCurrentTrackPlaying())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return true;
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.download(getCurrentUri(), false);
				}
				else
				{
					// Download only through a temporary service instance.
					Intent downloadIntent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("cloud.torviria.almohaisany.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				return true;
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}

				return true;
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCache(getCurrentUri());
				}
				else
				{
					// Delete downloaded item through a temporary service instance.
					Intent deleteIntent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}

				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private boolean canDownload(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = cacheService.getStatus(uri);
		// Paused and streaming items can still be downloaded; queued, downloading, downloaded and
		// playing items cannot.
		return (state != CacheItem.CacheState.QUEUED) && (state != CacheItem.CacheState.DOWNLOADING)
				&& (state != CacheItem.CacheState.DOWNLOADED) && (state != CacheItem.CacheState.PLAYING);
	}

	private boolean isQueuedOrDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}

		CacheItem.CacheState state = cacheService.getStatus(uri);
		return (state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING);
	}

	private boolean isDownloading(String uri)
	{
		if (cacheService == null)
		{
			return false;
		}

		return cacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only show goto track button if current track is not visible
		if (gotoTrackItem != null)
		{
			// Shown only when the service plays this playlist, a current track exists, and it is
			// not the track on screen.
			if ((playlist != null) && (audioService != null))
			{
				boolean isSame = playlist.matches(audioService.getPlaylist());
				int nowPlayingIndex = playlist.getCurrentIndex();
				boolean hasValidTrack = (nowPlayingIndex != -1);
				boolean isAnotherTrack = (nowPlayingIndex != trackIndex);
				gotoTrackItem.setVisible(isSame && hasValidTrack && isAnotherTrack);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}

		if (!downloadEnabled)
		{
			// Hide download button
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			// Hide cancel download button
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			// Hide delete button
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else if ((cacheService != null) && (playlist != null))
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = ((item != null) && item.isCacheable() && !cacheService.isAvailable(uri));

			if (downloadItem != null)
			{
				downloadItem.setVisible(isCacheable && canDownload(uri));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isCacheable && isQueuedOrDownloading(uri));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible((item != null) && item.isCacheable() && cacheService.isAvailable(uri));
			}
		}
		else
		{
			// Disable download button until we know if this episode is in cache
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}

			// Disable cancel download button
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}

			// Disable delete button
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Save the current track index
		outState.putInt("Track", trackIndex);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The manager's playlist is used only when none is held yet. The saved index wins over the
		// intent's TRACK_INDEX.
		if (playlist == null)
		{
			playlist = Podcast25913_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				displayTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						displayTrack(trackIndex);
					}
				}
			}
		}

		// Get play mode from preferences
		playMode = PodcastPreferences.getPlayMode(this);
		downloadEnabled = (playMode == PlayMode.DOWNLOAD);

		// Connect to the audio service
		if ((!audioConnected) && (!audioBindPending))
		{
			audioBindPending = true;
			Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Connect to the cache service
		if ((!cacheConnected) && (!cacheBindPending))
		{
			// The cache service is both started and bound, so it outlives this activity's binding.
			cacheBindPending = true;
			Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);

			// Start the cache service
			startService(intent);

			// Bind to the service
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheConnected)
		{
			// Use correct cache file for this activity
			if (cacheService != null)
			{
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeCache("Podcast25913_cache.dat");
			}
		}

		// Register to local broadcast messages (BEGIN)
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("cloud.torviria.almohaisany.broadcast.STATE_CHANGED");
			filter.addAction("cloud.torviria.almohaisany.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("cloud.torviria.almohaisany.broadcast.POSITION_CHANGED");
			filter.addAction("cloud.torviria.almohaisany.broadcast.TRACK_CHANGED");
			filter.addAction("cloud.torviria.almohaisany.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null)
		{
			IntentFilter downloaderFilter = new IntentFilter("cloud.torviria.almohaisany.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}

		// END
		updateSeekBar();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Save cache changes
		AudioCacheService.saveCacheIfChanged(this, cacheService);

		if (audioConnected)
		{
			unbindService(audioConnection);
			audioConnected = false;
			audioBindPending = false;
			audioService = null;
		}

		// Disconnect from the cache service
		if (cacheConnected)
		{
			unbindService(cacheConnection);
			cacheConnected = false;
			cacheBindPending = false;
			cacheService = null;
		}

		// Unregister from local broadcast messages
		if (audioReceiver != null)
		{
			// The receivers are set back to null so that onStart, which registers only when the
			// field is null, registers them again.
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cleared so these views are looked up again after a restart.
		statusText = null;
		seekBar = null;
	}

	/**
	 * <p>Displays the current playback position of the audio player.</p>
	 * @param s The time text to display.
	 */
	private void setCurrentTime(String s)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null)
		{
			currentTimeText.setText(s);
		}
	}

	/**
	 * <p>Updates the play and pause button visiblity.</p>
	 * @param playing   True to show the pause button,
	 *                  False to show the play button.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			// The whole buttons area toggles too: it pauses while playing and plays otherwise.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns true if the playlist provided by the
	 * service is the same as the current playlist.
	 */
	private boolean isPlaylistActive()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * <p>Updates the cache status text according to the provided cache state.</p>
	 * @param cacheState    The cache state to display.
	 */
	private void updateStatusText(CacheItem.CacheState cacheState)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			// Stopped and ready need no status, so the text is blanked.
			if ((cacheState == CacheItem.CacheState.STOPPED) || (cacheState == CacheItem.CacheState.READY))
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(cacheState.getLabel(this));
			}
		}
	}

	/**
	 * <p>Updates the "Download", "Cancel download" and "Delete" options menu items.</p>
	 */
	private void updateCacheMenuItems()
	{
		boolean invalidateOptionsMenu = false;

		// Set visibility of the 'Download' and 'Cancel' buttons
		if ((cacheService != null) && (playlist != null))
		{
			String uri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = ((item != null) && item.isCacheable() && !cacheService.isAvailable(uri));

			// Download button
			if (downloadItem != null)
			{
				// The menu is invalidated only when a visibility really changes. This method runs
				// on every download progress broadcast.
				boolean downloadActive = downloadItem.isVisible();
				boolean showDownload = isCacheable && canDownload(uri);

				if (downloadActive != showDownload)
				{
					downloadItem.setVisible(showDownload);
					invalidateOptionsMenu = true;
				}
			}

			// Cancel download button
			if (cancelDownloadItem != null)
			{
				boolean cancelDownloadActive = cancelDownloadItem.isVisible();
				boolean showCancelDownload = isCacheable && isDownloading(uri);

				if (cancelDownloadActive != showCancelDownload)
				{
					cancelDownloadItem.setVisible(showCancelDownload);
					invalidateOptionsMenu = true;
				}
			}

			// Delete button
			if (deleteItem != null)
			{
				boolean deleteActive = deleteItem.isVisible();
				boolean deleteAvailable = (item != null) && item.isCacheable() && cacheService.isAvailable(uri);

				if (deleteActive != deleteAvailable)
				{
					deleteItem.setVisible(deleteAvailable);
					invalidateOptionsMenu = true;
				}
			}
		}
		else
		{
			// Backup the current menu state
			boolean downloadActive = (downloadItem != null) && downloadItem.isVisible();
			boolean cancelDownloadActive = (cancelDownloadItem != null) && cancelDownloadItem.isVisible();
			boolean deleteActive = (deleteItem != null) && deleteItem.isVisible();

			if (downloadActive)
			{
				downloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}

			if (cancelDownloadActive)
			{
				cancelDownloadItem.setVisible(false);
				invalidateOptionsMenu = true;
			}

			if (deleteActive)
			{
				deleteItem.setVisible(false);
				invalidateOptionsMenu = true;
			}
		}

		if (invalidateOptionsMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * <p>Sets the progress bar to the position found
	 * in the audio cache, if found.</p>
	 * @param uri   The uri of the episode to retrieve the
	 *              progress for.
	 */
	private void restoreSeekProgress(String uri)
	{
		// Set progress position (seek bar) to the last playback position
		if (cacheService != null)
		{
			int progressMsec = cacheService.getProgress(uri);
			// A stored position of 0 or less puts the seek bar back at the start, so a position
			// shown for another episode is not kept.
			if (progressMsec > 0)
			{
				if (getSeekBar() != null)
				{
					// Set the progress bar
					seekBar.setProgress(progressMsec);

					// Set current time text
					setCurrentTime(TimeFormat.formatTime(progressMsec));
				}
			}
			else
			{
				resetProgress();
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		// -1 means no swatch color, and the backgrounds are left as they are. Because -1 is also
		// opaque white, a white swatch is treated the same way.
		if (bgColor != -1)
		{
			toolbarColor = bgColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColor(textColor);
	}

	/**
	 * <p>Tints the playback controls and texts with the given color,
	 * or with the color of the toolbar theme when the color is -1.</p>
	 */
	private void applyToolbarColor(int textColor)
	{
		// Color.WHITE is 0xffffffff, which is -1 as an int. So applyToolbarColor(-1) from onCreate
		// takes this branch and reads the color from the toolbar theme.
		if (textColor == Color.WHITE)
		{
			int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0)
			{
				int styleId = ThemeUtils.resolveStyle(this, toolbarThemeAttr);
				textColor = ThemeUtils.getColorFromStyle(styleId);
				tintColor = textColor;
			}
		}
		else
		{
			tintColor = textColor;
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(tintColor);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null)
		{
			// tintColor is also the fallback when the toolbar theme attribute is missing. At first
			// it is Color.WHITE & 0xdfffffff, which is 0xdfffffff: white with alpha 0xdf (223 of
			// 255).
			statusText.setTextColor(tintColor);
		}

		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(tintColor);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if ((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				// Update the progress bar if
				// the current Playlist is being played.
				if ((playlist != null) && playlist.matches(audioService.getPlaylist()) &&
						(audioService.trackIndex == trackIndex))
				{
					// Get actual progress
					int currentTime = audioService.getPosition();

					// Set the progress bar
					if (currentTime > 0)
					{
						seekBar.setProgress(currentTime);

						// Set current time text
						setCurrentTime(TimeFormat.formatTime(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				// Reschedules itself once per second only while playing. A paused player gets a
				// single update, and then the loop ends.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Returns true if the given file is the current file.
	 */
	private boolean isCurrentFile(String filePath)
	{
		String currentUri = getCurrentUri();
		// getCurrentUri() returns "" when no track is shown. Empty paths are rejected, so they
		// never count as a match.
		if ((filePath == null) || (filePath.length() <= 0) || !filePath.equals(currentUri))
		{
			return false;
		}

		return true;
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			AudioCacheBinder serviceBinder = (AudioCacheBinder) binder;
			// A null reference returns before audioConnected is set.
			audioService = (AudioService) serviceBinder.serviceReference.get();

			if (audioService == null)
			{
				return;
			}

			audioConnected = true;
			updateSeekBar();

			if (playlist != null)
			{
				final Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Same playlist: adopt the service's instance, so the current index and state
					// read here are the ones the service updates.
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
					}
					else if ((servicePlaylist.playbackState != AudioService.PlaybackState.Preparing) &&
							(servicePlaylist.playbackState != AudioService.PlaybackState.Playing) &&
							(servicePlaylist.playbackState != AudioService.PlaybackState.Paused))
					{
						// The service is idle, so hand it this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}
				else
				{
					// Assign a new or different playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				supportInvalidateOptionsMenu();

				// Only when the service is paused on this same item does the blinking time stop.
				// This matches what the STATE_CHANGED receiver does for Paused.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)
						&& (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
				{
					final AudioItem currentItem = playlist.getCurrentItem();
					if ((currentItem != null) && currentItem.matches(audioService.getCurrentItem()))
					{
						stopBlink();
					}
				}
			}
			else
			{
				// Take over the playlist of the service if it was started from this activity.
				final Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
						(audioService.playerType == 2))
				{
					String className = getClass().getName();

					if (className.equals(servicePlaylist.playlistId) || className.contains(servicePlaylist.classNameFragment))
					{
						playlist = servicePlaylist;
						displayTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// The bind flags stay untouched, so once the service comes back, the existing binding
			// reconnects on its own.
			audioConnected = false;
			audioService = null;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			AudioCacheBinder cacheBinder = (AudioCacheBinder) binder;
			cacheService = (AudioCacheService) cacheBinder.serviceReference.get();
			cacheConnected = true;

			if (cacheService != null)
			{
				// Use correct cache file for this activity
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeCache("Podcast25913_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						// Retrieve cache state (downloaded, streaming etc.)
						updateCacheStatus(item.uri);

						// The cached position is restored only when the service is not on this
						// track. Otherwise updateSeekBar and progressUpdater supply the live
						// position.
						if ((audioService == null) || (!playlist.matches(audioService.getPlaylist())) ||
								(audioService.trackIndex != trackIndex))
						{
							// Set progress position (seek bar) to the last playback position
							restoreSeekProgress(item.uri);
						}
					}

					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheConnected = false;
			cacheService = null;
		}
	};

	/**
	 * Updates the seek bar and time text for the current active track.
	 */
	private void updateSeekBar()
	{
		// Get reference to the seek bar
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if ((seekBar != null) && (audioService != null))
		{
			boolean isCurrentTrack = (((playlist != null) && playlist.matches(audioService.getPlaylist()))
					&& (audioService.trackIndex == trackIndex));

			// Show active progress and duration of the prepared current track
			if ((audioService.isPrepared()) && isCurrentTrack)
			{
				// Service duration and position are in milliseconds, the same unit used for the
				// cached progress.
				seekBar.setMax(audioService.getDuration());

				int currentTime = audioService.getPosition();
				if (currentTime > 0)
				{
					seekBar.setProgress(currentTime);

					// Set current time text
					setCurrentTime(TimeFormat.formatTime(currentTime));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Set total time text
				int totalTime = audioService.getDuration();
				setTotalTime(totalTime > 0 ? TimeFormat.formatTime(totalTime) : "0:00");

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				AudioItem item = null;
				if (playlist != null)
				{
					item = playlist.getItem(trackIndex);
				}

				// Get progress from cache
				if ((cacheService != null) && (item != null))
				{
					int progressMsec = cacheService.getProgress(item.uri);
					if (progressMsec > 0)
					{
						seekBar.setProgress(progressMsec);

						// Set the current time
						setCurrentTime(TimeFormat.formatTime(progressMsec));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every call. It reads fields when it fires, so it always
			// uses the current services and track.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags are handled, so the setProgress calls made by this class do
					// not seek the service.
					if (fromUser && (audioService != null))
					{
						// Only seek if the current Playlist is being played.
						boolean isSame = (playlist != null) && playlist.matches(audioService.getPlaylist());
						// The service seeks only when it is on this playlist and track. Otherwise
						// the position is just stored in the cache, and startPlayEpisode later
						// sends it as SEEK_TO.
						if (isSame && (audioService.trackIndex == trackIndex))
						{
							audioService.seekTo(progress);
						}

						// Update the time text
						setCurrentTime(TimeFormat.formatTime(progress));

						// Store progress in cache
						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			boolean showPause = audioService.isPlaying() && isCurrentTrack;

			updatePlayPauseButtons(showPause);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	private Blinker blinker = new Blinker(new Runnable()
	{
		public void run()
		{
			if (currentTimeText != null)
			{
				// Toggle the current time text
				currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});
	private boolean timeVisible;

	private void startBlink()
	{
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.start();
			// Made visible at once, so blinking starts from a shown state.
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	/**
	 * <p>Displays the total duration of the episode.</p>
	 * @param s The time text to display.
	 */
	private void setTotalTime(String s)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(s);
		}
	}

	/**
	 * <p>Starts playing this episode, keeping track of the cache state.</p>
	 * <p>Local files and downloaded files are played directly;
	 * other files are streamed or downloaded, depending on the mode.</p>
	 * @param mode  The play mode for files that are not downloaded.
	 */
	private void startPlayEpisode(PlayMode mode)
	{
		// selectTrack has to succeed before anything else. The playlist is then handed to the
		// service before any PLAY intent refers to TRACK_INDEX.
		if ((playlist != null) && playlist.selectTrack(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				if (!item.isLocal() && !item.isBundled())
				{
					if (!item.isLiveStream() && item.isCacheable())
					{
						if (cacheService != null)
						{
							// A downloaded copy takes precedence over the requested mode.
							if (cacheService.isAvailable(item.uri))
							{
								// Play the downloaded file
								Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("cloud.torviria.almohaisany.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								intent.putExtra("cloud.torviria.almohaisany.extra.SEEK_TO", seekPosition);
								// The position sent as SEEK_TO is also written to the cache, so
								// both agree on where playback resumes.
								cacheService.setProgress(item.uri, seekPosition);
								// The status shows STREAMING only if the service is already
								// streaming this same file.
								updateStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								startAudioService(intent);
								return;
							}

							if (mode == PlayMode.STREAM)
							{
								// Stream the file
								Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.PLAY", null,
										getApplicationContext(), AudioService.class);
								intent.putExtra("cloud.torviria.almohaisany.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 2);
								int seekPosition = getSeekProgress();
								intent.putExtra("cloud.torviria.almohaisany.extra.SEEK_TO", seekPosition);
								cacheService.setProgress(item.uri, seekPosition);
								updateStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)
										&& audioService.isPlayingLocalFile()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
								startAudioService(intent);
								return;
							}

							// Download the file first
							if (canDownload(item.uri))
							{
								String url = item.uri;
								if ((url != null) && (url.length() > 0))
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										cacheService.setProgress(item.uri, getSeekProgress());
										if (!cacheService.download(url, true))
										{
											Toast.makeText(this, R.string.error_unable_to_start_download,
													Toast.LENGTH_LONG).show();
										}

										return;
									}

									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					// Play the local file
					Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("cloud.torviria.almohaisany.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					intent.putExtra("cloud.torviria.almohaisany.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						cacheService.setProgress(item.uri, seekPosition);
					}
					updateStatusText(CacheItem.CacheState.PLAYING);
					startAudioService(intent);
				}
			}
		}
	}

	/**
	 * <p>Returns the position of the seek bar, or 0 if there is no seek bar.</p>
	 */
	private int getSeekProgress()
	{
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
	}

	/**
	 * <p>Sends the intent to the audio service and binds to it if not connected yet.</p>
	 * @param intent    The intent for the audio service.
	 */
	private void startAudioService(Intent intent)
	{
		// startService is called first, so the service keeps running after unbinding in onStop. A
		// new binding is made only when none exists yet; once connected, onServiceConnected
		// refreshes the seek bar.
		startService(intent);

		if (!audioConnected)
		{
			audioBindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}

		updateSeekBar();
	}

	private boolean isCurrentTrack()
	{
		return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	}

	private String getCurrentUri()
	{
		// Never null: "" when there is no playlist or no item at trackIndex.
		String audiofile = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				audiofile = item.uri;
			}
		}

		return audiofile;
	}

	private boolean isCurrentTrackPlaying()
	{
		// True only when the service plays this playlist and its track index equals the one shown
		// here.
		return ((audioService != null) && isPlaylistActive() && (audioService.trackIndex == trackIndex));
	}

	/**
	 * <p>Pauses the audio player if the currently
	 * played track is the same as the track referred to by this activity.</p>
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && isPlaylistActive() && (audioService.trackIndex == trackIndex))
		{
			// Update audio cache
			if (cacheService != null)
			{
				// The cache is marked PAUSED before the intent is sent. The buttons change when
				// the service broadcasts STATE_CHANGED.
				cacheService.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}

			// Pause through the service.
			Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);

			// Interface update for pause is handled by AudioServiceReceiver.
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("cloud.torviria.almohaisany.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("cloud.torviria.almohaisany.extra.STATE");
				int playerType = intent.getIntExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 0);
				AudioItem trackItem = intent.getParcelableExtra("cloud.torviria.almohaisany.extra.CURRENT_ITEM");

				// Update audio UI only if this is the current active track
				boolean isActiveTrack = (playerType == 2) &&
						(playlist != null) && (trackItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) &&
						trackItem.matches(playlist.getCurrentItem());

				if (isActiveTrack)
				{
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					// Update play/pause button to the new state
					updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);

					CacheItem.CacheState cacheState = null;
					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();

						// Don't override caching status changes
						cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						cacheState = CacheItem.CacheState.PAUSED;
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();

						// Don't override caching status changes
						cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startBlink();

						// Show buffering for files that are not downloaded
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								// With no cache service the file counts as not downloaded.
								boolean isCacheable = item.isCacheable() &&
										((cacheService == null) || !cacheService.isAvailable(item.uri));

								if (isCacheable)
								{
									// Buffering is shown only when the file has to come from the
									// network, meaning it is cacheable and not available in the
									// cache.
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}

					if (cacheState != null)
					{
						updateStatusText(cacheState);
					}

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetProgress();

					// Update play/pause button to the new state
					updatePlayPauseButtons(false);

					startBlink();
				}
			}
			else if ("cloud.torviria.almohaisany.broadcast.POSITION_CHANGED".equals(action))
			{
				String filePath = intent.getStringExtra("cloud.torviria.almohaisany.extra.FILE");

				if (isCurrentFile(filePath))
				{
					int seekPosition = intent.getIntExtra("cloud.torviria.almohaisany.extra.SEEK_POSITION", 0);

					// Update progress position
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);

						// Set the current time text
						setCurrentTime(TimeFormat.formatTime(seekPosition));
					}

					// Store progress in cache
					if (cacheService != null)
					{
						cacheService.setProgress(filePath, seekPosition);
					}
				}
			}
			else if ("cloud.torviria.almohaisany.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{

			}
			else if ("cloud.torviria.almohaisany.broadcast.TRACK_CHANGED".equals(action))
			{
				// Only a different track refreshes the view; the current one is already displayed.
				int trackIndex = intent.getIntExtra("cloud.torviria.almohaisany.extra.TRACK_INDEX", -1);

				// Refresh the UI if the playback hit a different track
				if (trackIndex != Podcast25913_Episode.this.trackIndex)
				{
					displayTrack(trackIndex);
				}
			}
			else if ("cloud.torviria.almohaisany.broadcast.ERROR".equals(action))
			{
				// Errors are shown only while bound to the service.
				if (audioService != null)
				{
					updateStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("cloud.torviria.almohaisany.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					long progressBytes = intent.getLongExtra("cloud.torviria.almohaisany.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("cloud.torviria.almohaisany.extra.TOTAL_BYTES", 0);

					// A total of 0 means the size is unknown, so only the received bytes are
					// shown.
					if (totalBytes > 0)
					{
						String text = TimeFormat.formatByteProgress(context, progressBytes, totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));

						setStatusMessage(text);

						int partialProgressK = TimeFormat.toProgressValue(progressBytes);
						int totalProgressK = TimeFormat.toProgressValue(totalBytes);

						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalProgressK);
							downloadProgress.setProgress(partialProgressK);
							// The bar hides itself once the converted progress reaches the
							// converted total.
							downloadProgress.setVisibility(partialProgressK < totalProgressK
									? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String text = TimeFormat.formatBytes(context, progressBytes,
								context.getString(R.string.downloading_x_bytesize));

						setStatusMessage(text);
					}

					// Update menu button enabled states
					updateCacheMenuItems();
				}
			}
			else if ("cloud.torviria.almohaisany.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					updateStatusText(CacheItem.CacheState.CANCELLED);

					// Hide progress bar
					hideDownloadProgress();

					// Update menu button enabled states
					updateCacheMenuItems();
				}
			}
			else if ("cloud.torviria.almohaisany.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					String error = intent.getStringExtra("cloud.torviria.almohaisany.extra.ERROR_MESSAGE");
					if ((error != null) && (error.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						updateStatusText(CacheItem.CacheState.ERROR);
					}

					// Hide progress bar
					hideDownloadProgress();

					// Update menu button enabled states
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * <p>Displays a status message.</p>
	 * @param message   The text message to display.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private CacheItem.CacheState getCacheState(String uri)
	{
		return (cacheService != null) ? cacheService.getStatus(uri)
				: CacheItem.CacheState.NONE;
	}

	/**
	 * <p>Updates the cache status text according to the state in the cache.</p>
	 */
	private void updateCacheStatus(String uri)
	{
		if (cacheService != null)
		{
			updateStatusText(cacheService.getStatus(uri));
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("cloud.torviria.almohaisany.AudioCache.broadcast.LOADED".equals(action))
			{
				// Get the filename
				String filename = intent.getStringExtra("cloud.torviria.almohaisany.extra.FILENAME");
				if (filename != null)
				{
					// Check if its the active cache file
					if (filename.equals("audio_cache.dat") ||
							filename.equals("Podcast25913_cache.dat"))
					{
						// Update the cache menu button states
						updateCacheMenuItems();
					}
				}
			}
			else if ("cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// Only handle this file if it is the current file
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					// Update menu button enabled states
					updateCacheMenuItems();
				}
			}
			else if ("cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"cloud.torviria.almohaisany.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Only handle this file if it is the current file
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					// Hide the progress bar
					hideDownloadProgress();

					// Update the cache menu button states
					updateCacheMenuItems();

					updateStatusText(CacheItem.CacheState.DOWNLOADED);

					// Mark cache status, with the playback position if known
					if ((cacheService != null) && (playlist != null))
					{
						// -1 marks an unknown position: the service plays another track or none.
						// The status is then set alone, and the stored progress is left as it was.
						int position = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
						if (position != -1)
						{
							cacheService.setProgressAndStatus(fromUri, position, CacheItem.CacheState.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("cloud.torviria.almohaisany.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filePath = intent.getStringExtra("cloud.torviria.almohaisany.extra.FILE");
				if ((filePath != null) && (filePath.length() > 0) &&
						filePath.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra("cloud.torviria.almohaisany.extra.STATUS");
					if (status != null)
					{
						// status must name a CacheItem.CacheState constant; Enum.valueOf throws
						// otherwise.
						CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);

						// Update the cache status text
						updateStatusText(cacheState);

						// Update the cache menu button states
						updateCacheMenuItems();
					}
				}
			}
			else if ("cloud.torviria.almohaisany.AudioCache.broadcast.DELETED".equals(action))
			{
				// Only handle this file if it is the current file
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					// Set status text to deleted
					setStatusMessage(context.getString(R.string.status_deleted));

					// Restore status text after 4.5 seconds
					if (handler != null)
					{
						// Runs 4500 ms later and reads the fields at that moment. If both services
						// are gone by then, it only hides the cache menu items.
						handler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										updateStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										updateStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (cacheService != null)
									{
										updateStatusText(cacheService.getStatus(getCurrentUri()));
									}
								}
								else if (cacheService != null)
								{
									updateStatusText(cacheService.getStatus(getCurrentUri()));
								}

								updateCacheMenuItems();
							}
						}, 4500);
					}

					// Show toast confirming file deletion
					Toast.makeText(Podcast25913_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("cloud.torviria.almohaisany.AudioCache.broadcast.CANCELLED".equals(action))
			{
				// Only handle this file if it is the current file
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					updateStatusText(CacheItem.CacheState.CANCELLED);

					// Update the cache menu button states
					updateCacheMenuItems();
				}
			}
			else if ("cloud.torviria.almohaisany.AudioCache.broadcast.ERROR".equals(action))
			{
				// Only handle this file if it is the current file
				String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0) &&
						fromUri.equals(getCurrentUri()))
				{
					String error = intent.getStringExtra("cloud.torviria.almohaisany.extra.ERROR_MESSAGE");
					if ((error != null) && (error.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, error));
					}
					else
					{
						updateStatusText(CacheItem.CacheState.ERROR);
					}

					// Update the cache menu button states
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * <p>Updates the "Goto current track" menu item visibility.</p>
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean gotoTrackActive = gotoTrackItem.isVisible();
			boolean playlistActive = (audioService != null) && (trackIndex != -1) &&
					isPlaylistActive() && !isCurrentTrack();

			if (gotoTrackActive != playlistActive)
			{
				// Show/hide the menu button
				gotoTrackItem.setVisible(playlistActive);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * <p>Shows the given track of the playlist: its texts,
	 * cache state, progress and playback controls.</p>
	 * @param newTrackIndex The index of the track to display.
	 */
	private void displayTrack(int newTrackIndex)
	{
		if (playlist != null)
		{
			AudioItem trackItem = playlist.getItem(newTrackIndex);
			if (trackItem != null)
			{
				// trackIndex changes only when the playlist has an item at the new index.
				// Out-of-range values, such as the -1 default of TRACK_CHANGED, leave the view
				// unchanged.
				trackIndex = newTrackIndex;

				String title = trackItem.title;
				String description = trackItem.description;

				String date = "";
				if ((trackItem.date != null) && (trackItem.date.length() > 0))
				{
					Date pubDate = DateParser.parse(trackItem.date);
					Date now = new Date();
					if (pubDate != null)
					{
						// Relative time with minute resolution. A date that cannot be parsed is
						// shown as the raw string.
						date = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					}
					else
					{
						date = trackItem.date;
					}
				}

				// Set episode name
				TextView titleText = (TextView) findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}

				// Set track number text
				TextView trackText = (TextView) findViewById(R.id.track_text);
				if ((this.trackIndex != -1) && (playlist != null))
				{
					// Shown as a 1-based position: index 0 of a 12-item playlist is passed as 1
					// and 12.
					String trackNumber = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(trackNumber);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else if (trackText != null)
				{
					trackText.setVisibility(View.GONE);
				}

				// Set timestamp
				TextView dateText = (TextView) findViewById(R.id.date_text);
				if ((date != null) && (date.length() > 0))
				{
					if (dateText != null)
					{
						dateText.setText(date);
						dateText.setVisibility(View.VISIBLE);
					}
				}
				else if (dateText != null)
				{
					dateText.setVisibility(View.GONE);
				}

				// Set description
				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null)
				{
					descriptionText.setText(description != null ? description : getString(R.string.no_description));
				}

				// Set artist
				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}

				// Update cache status (downloaded, streaming etc.)
				updateCacheStatus(trackItem.uri);

				// Hide the download progress unless this track is downloading
				if (getCacheState(trackItem.uri) != CacheItem.CacheState.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				// Restore progress position (seek bar) to the last playback position
				restoreSeekProgress(trackItem.uri);

				// Show the duration of the track
				if (trackItem.duration > 0)
				{
					setTotalTime(TimeFormat.formatDuration(trackItem.duration));
					if (getSeekBar() != null)
					{
						// The episode duration is in seconds, while seek bar progress is in
						// milliseconds, as from the service. For example, 1800 s gives a max of
						// 1,800,000.
						seekBar.setMax(trackItem.duration * 1000);
					}
				}

				// Update the "Goto current" button state
				updateGotoItem();

				// Update the cache menu button states
				updateCacheMenuItems();

				// Update the play/pause button state
				syncWithService();

				String activityTitle = getActivityTitleForAnalytics();
				activityTitle = "Podcast (" + ActivityTitles.getTitle(this, classIndex) + ")";
			}
		}
	}

	/**
	 * <p>Updates play and pause button, seekbar position,
	 * status text and the blinking time text to make sure they
	 * correspond to the actual playback state.</p>
	 */
	private void syncWithService()
	{
		if (audioService != null)
		{
			// The pause button is shown whenever the service is playing, whatever track is shown
			// here.
			updatePlayPauseButtons(audioService.isPlaying());

			AudioService.PlaybackState state = audioService.getPlaybackState();
			CacheItem.CacheState cacheState = null;
			// Same state handling as the STATE_CHANGED receiver, driven by the service's current
			// state instead of a broadcast.
			if (state == AudioService.PlaybackState.Playing)
			{
				// Set progress bar and time
				updateSeekBar();

				// Set blinking playback time
				startBlink();

				cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING);
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				cacheState = CacheItem.CacheState.PAUSED;
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				// Reset progress
				resetProgress();

				// Set blinking playback time
				startBlink();

				cacheState = resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED);
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				// Set blinking playback time
				startBlink();

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						boolean isCacheable = item.isCacheable() &&
								((cacheService == null) || !cacheService.isAvailable(item.uri));

						if (isCacheable)
						{
							// Show buffering for files that are not downloaded
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}

			if (cacheState != null)
			{
				updateStatusText(cacheState);
			}
		}
	}
} // class
