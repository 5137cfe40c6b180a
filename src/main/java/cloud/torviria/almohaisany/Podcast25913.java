/*
 * Shows the episodes of one podcast in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers. onStop saves the playlist, cancels the cache sync,
 * unbinds and unregisters them, so the services and receivers exist only while the screen is
 * started. The playlist is either built directly from four resource arrays or loaded and expanded
 * by Podcast25913_PlaylistManager, which answers by broadcast, and each new playlist is reconciled
 * with the one the player already holds. CacheSyncTask walks the list in the background to bring
 * cache entries in line with files on storage and with player state, while the context and options
 * menus turn user choices into service intents, downloads, permission-gated ringtone setting,
 * sharing and a track info dialog.
 */
package cloud.torviria.almohaisany;

import android.Manifest;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own click, item-click and context-menu listener, and it passes itself three
 * times to PlaylistAdapter so the rows call straight back into onClick, onItemClick and
 * onCreateContextMenu.
 */
public class Podcast25913
      extends AndromoActivity
      implements View.OnClickListener,
                 PlaylistAdapter.OnItemClickListener,
                 PlaylistAdapter.OnContextMenuListener {
   /**
    * A single checker is shared by every instance of this screen; isParentReachable asks it with
    * this activity and a fixed style key.
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // Dialog ids
   private static final int DIALOG_ABOUT_TRACK = 2;
   /**
    * Both dialog ids go through the legacy showDialog API. The progress dialog starts the info
    * fetch when it is prepared, and the fetch result replaces it with the about dialog via
    * showTrackInfo.
    */
   private static final int DIALOG_ABOUT_TRACK_PROGRESS = 3;

   /**
    * Request code for the system write-settings screen, matched in onActivityResult, where a
    * still-pending ringtone request is resumed.
    */
   private static final int REQUEST_WRITE_SETTINGS = 50;

   // Set-ringtone requests (also used as permission request codes)
   private static final int SET_RINGTONE = 1;
   /**
    * The SET_* codes are this screen's own numbering: setRingtoneWithPermission and
    * onRequestPermissionsResult map each of them to the matching RingtoneManager type before
    * calling setRingtone.
    */
   private static final int SET_NOTIFICATION = 2;
   private static final int SET_ALARM = 3;

   // Context menu groups
   private static final int TYPE_SET_RINGTONE = 1;
   private static final int TYPE_SET_NOTIFICATION = 2;
   private static final int TYPE_SET_ALARM = 3;
   private static final int TYPE_SHARE = 4;
   private static final int TYPE_TRACK_INFO = 6;
   private static final int TYPE_DOWNLOAD_AND_PLAY = 11;
   private static final int TYPE_DOWNLOAD = 12;
   private static final int TYPE_CANCEL_DOWNLOAD = 13;
   private static final int TYPE_STREAM = 14;
   private static final int TYPE_PLAY = 15;
   private static final int TYPE_PAUSE = 16;
   private static final int TYPE_STOP = 17;
   private static final int TYPE_REWIND = 18;
   private static final int TYPE_DELETE = 19;

   public Podcast25913() {
      super();
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Podcast";
   }
   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Podcast25913_activity_title);
   }
   @Override
   protected boolean isParentReachable() {
      // Asks the shared checker, with this activity and the fixed "material" key, whether the
      // parent screen can be reached.
      return parentChecker.isReachable(this, "material");
   }
   @Override
   protected boolean isDetailActivity() {
      return false;
   }
   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }
   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }
   @Override
   public String[] getParentClassNamesArray() {
      // The parent class names come from a string array resource rather than from code.
      return getResources().getStringArray(R.array.activity_000_classes);
   }
   @Override
   protected void onToolbarSwatchReady(int swatchColor,
                                       int textColor) {
      // -1 means no swatch was extracted, so the toolbar keeps its previous color.
      if (swatchColor != -1) {
         toolbarColor = swatchColor;
      }
   }

   private static String getAnalyticsEvent() {
      // Lower-casing the screen type and adding the suffix gives "podcast_event".
      return "Podcast".toLowerCase() + "_event";
   }
   
   /**
    * Created in onCreate; every receiver registered through it sees only broadcasts sent inside
    * this app process.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * Static, so every instance of the screen shares it; onStart sets it from the play mode
    * preference, and onCreateContextMenu reads it to decide whether download entries are offered.
    */
   private static boolean downloadsAllowed;
	
   /**
    * The list shown on screen. When the service already holds an equal playlist, this field is
    * pointed at the service's instance, so both sides then work on the same object and its current
    * index.
    */
   private Playlist playlist;
   protected RecyclerView recyclerView;
   private CacheSyncTask cacheSyncTask;
   protected LinearLayoutManager layoutManager;

   /**
    * -1 marks the color as not yet read; onCreate fills it from AppColors, and the share fallback
    * text uses it to look up a display name.
    */
   int themeColor = -1;
   private int toolbarColor;
   /**
    * Stays STREAM until onStart reads the stored play mode, which happens on every start, so a
    * change made in the preferences screen applies when the user comes back.
    */
   private PlayMode playMode = PlayMode.STREAM;
   private AudioCacheStatus cacheStatus;
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track to start automatically, taken from the AutoPlayTrack extra, or -1 for none. Whichever
    * of onServiceConnected and updatePlaylistAdapter first finds both the playlist and the service
    * consumes it and resets it to -1, so the track is requested at most once.
    */
   private int pendingAutoPlayTrack = -1;
   
   private AudioService audioService;
   /**
    * Set once onServiceConnected runs; together with serviceBinding it keeps onStart from binding
    * a second time while a bind is still pending.
    */
   private boolean serviceBound = false;
   /**
    * Raised before bindService is called, so a second onStart that arrives before the connection
    * callback does not bind again.
    */
   private boolean serviceBinding = false;
   /**
    * Receives the player service. It adopts or hands over the playlist, starts a cache sync and
    * fires any pending auto-play once the service is reachable.
    */
   private ServiceConnection audioConnection =
           new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name,
                                     IBinder service) {
         // The cast assumes both services return an AudioCacheBinder; the cache connection below
         // uses the same binder type.
         AudioCacheBinder binder = (AudioCacheBinder)service;
         audioService = (AudioService)binder.serviceReference.get();
         serviceBound = true;
         if (playlist != null && audioService != null) {
            Playlist playlistFromService = audioService.getPlaylist();
            // Three cases are handled: when the player holds no tracks it is given this playlist;
            // when it holds an equal playlist this screen adopts the player's instance, so the
            // current track and state come from the player; when it plays some other playlist it
            // is left alone.
            if (playlistFromService == null ||
                playlistFromService.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setReady(true);
            }
            else if (playlist.matches(playlistFromService)) {
               playlist = playlistFromService;
               audioService.playerType = 2;
               audioService.setReady(true);
               // The adapter must be pointed at the adopted instance as well, or the rows would
               // keep reading the old object and show a stale current track.
               PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(playlistFromService);
               }
            }
            // A sync runs after binding so that cache entries marked as playing or streaming can
            // be corrected against what the player now reports.
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
               cacheSyncTask.execute();
            }
            // A requested track takes precedence over starting at track 0, and both flags are
            // cleared so that a later reconnect does not start playback again.
            if (pendingAutoPlayTrack >= 0) {
               playTrack(pendingAutoPlayTrack);
               pendingAutoPlayTrack = -1;
               startFromBeginning = false;
            }
            else if (startFromBeginning) {
               playTrack(0);
               startFromBeginning = false;
            }
         }
         // The goto-current-track entry depends on audioService, so the menu is rebuilt once the
         // service is known.
         supportInvalidateOptionsMenu();
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the bound flag is cleared here; audioService itself is left as it is.
         serviceBound = false;
      }
   };

   private boolean cacheBound;
   private boolean cacheBinding;
   private AudioCacheService cacheService;
   /**
    * Receives the download cache service, selects its cache files, tells the adapter about it and
    * then starts a cache sync.
    */
   private ServiceConnection cacheConnection =
           new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name,
                                     IBinder service) {
         AudioCacheBinder binder = (AudioCacheBinder)service;
         cacheService = (AudioCacheService)binder.serviceReference.get();
         cacheBound = true;
         // The shared cache file is selected first and this screen's own file is then merged;
         // onStart repeats the same pair of calls when the service is already bound.
         cacheService.switchFile("audio_cache.dat");
         cacheService.mergeCache("Podcast25913_cache.dat");
         if (audioService != null &&
             playlist != null) {
            // The player is only marked ready when it already holds a playlist equal to this one.
            if (playlist.matches(audioService.getPlaylist())) {
               audioService.setReady(true);
            }
         }
         // Giving the adapter the cache service lets each row show its download state.
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheStatus(cacheService);
         }
         cacheSyncTask = new CacheSyncTask();
         if (cacheSyncTask != null) {
            cacheSyncTask.execute();
         }
      }
      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Clearing the adapter's cache status stops the rows from reading a service that has gone
         // away.
         cacheBound = false;
         cacheStatus = null;
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setCacheStatus(null);
         }
      }
   };

   
   /**
    * When true, track 0 is played once the service and the playlist are both available; onCreate
    * resets it to false.
    */
   private boolean startFromBeginning;
   /**
    * Whether the refresh menu entry is kept; it is true only for expandable playlists and survives
    * recreation through the saved state.
    */
   private boolean needRefreshAction;
   /**
    * Set when a spinner was requested before the options menu existed; onCreateOptionsMenu then
    * shows the spinner and showRefreshProgress clears the flag.
    */
   private boolean refreshInProgress;
   /**
    * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
    */
   private boolean configChanging;
   /**
    * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
    */
   private boolean showShareAction = false;
   /**
    * Gates both the share entry in the context menu and its handler in onContextItemSelected.
    */
   private boolean canShare = false;
   private boolean canSetRingtone = false;
   private boolean canSetAlarm = false;
   private boolean canSetNotification = false;

   /**
    * Null until the options menu is built, and set back to null when the refresh entry is removed;
    * both spinner helpers check it before touching it.
    */
   private MenuItem refreshMenuItem;
   
   // Pending set-ringtone request
   private int pendingRingtoneRequest = -1;
   /**
    * pendingRingtoneRequest holds a SET_* code and pendingRingtoneTrack a track index. -1 in both
    * means nothing is pending, and onActivityResult requires both to be set.
    */
   private int pendingRingtoneTrack = -1;

   /**
    * One Toast is reused, so quick repeated taps on the repeat control replace the text instead of
    * queueing several toasts.
    */
   private Toast toast = null;
   
   private int lastPosition = -536870913;
   private int lastDuration = -536870913;
   
   // Player controls
   private TextView currentTimeView;
   /**
    * Looked up lazily by showStatus and set back to null in onStop and after playTrack, so the
    * next use finds the view again.
    */
   private TextView titleView;
   /**
    * Set to null in onStop, after which progressUpdater and the position receiver skip their bar
    * updates.
    */
   private SeekBar  progressBar;
   /**
    * Holds the state the next blink will apply, and is flipped after each run.
    */
   private boolean timeVisible = false;

   // Toggles the visibility of the current time view
   private Blinker blinkTimer = new Blinker(new Runnable() {
      @Override
      public void run() {
         // Each run applies the stored state and then flips it. Starting from false, the first run
         // hides the time, the second shows it, and so on.
         if (currentTimeView != null) {
            if (timeVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            }
            else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }
            timeVisible = !timeVisible;
         }
      }
   });

   // Updates the progress bar once a second while playing
   private Runnable progressUpdater = new Runnable() {
      @Override
      public void run() {
         // The updater reschedules itself every 1000 ms only while the service reports playing, so
         // the loop ends by itself on pause or stop and has to be posted again to restart.
         if (audioService != null) {
            if (progressBar != null) {
               int position = audioService.getPosition();
               // A position of -1 means the player has none; the bar is still set to -1 and the
               // text shows "0:00" instead of a formatted time.
               if (position != -1) {
                  progressBar.setProgress(position);
                  setCurrentTimeText(TimeFormat.formatTime(position));
               }
               else {
                  progressBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying()) {
                  progressBar.postDelayed(progressUpdater, 1000L);
               }
            }
         }
      }
   };

   private void setCurrentTimeText(String text) {
      // The view is looked up on first use; if the layout has no time view, the text is dropped.
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   // Event listeners
   @Override
   public void onClick(View view) {
      // Dispatches on the id of the player control that was tapped; taps on other views fall
      // through every branch.
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               // Play always hands this playlist to the service first, then asks it to play the
               // playlist's current index, or index 0 when there is no playlist.
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               Intent intent = new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());
               intent.putExtra("cloud.torviria.almohaisany.extra.TRACK_INDEX",
                               playlist != null ? playlist.getCurrentIndex() : 0);
               intent.putExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 2);
               startService(intent);
               getAnalyticsEvent();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getPauseAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // When the player holds this playlist, the service moves to the previous track;
            // otherwise only the local cursor moves and the list is redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getPrevAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent intent = new Intent(audioService.getNextAction(),
                                          null,
                                          this,
                                          audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               // MANUAL tells Playlist that the user asked for the next track rather than playback
               // reaching the end of one.
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffle = Playlist.ShuffleMode.SHUFFLE;
               String toastText = getString(R.string.audio_shuffle_is_on);
            }
            else {
               shuffle = Playlist.ShuffleMode.SEQUENTIAL;
               String toastText = getString(R.string.audio_shuffle_is_off);
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
            // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
               case OFF:
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }
   @Override
   public void onItemClick(int trackIndex) {
      // Negative indexes such as RecyclerView.NO_POSITION are ignored. The playlist is handed to
      // the episode screen through the manager's static slot rather than the intent, and CLEAR_TOP
      // reuses an existing episode screen.
      if (trackIndex >= 0) {
         Intent intent = new Intent(this, Podcast25913_Episode.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         intent.putExtra("TRACK_INDEX", trackIndex);
         Podcast25913_PlaylistManager.setCurrentPlaylist(playlist);
         ActivityStarter starter = new ActivityStarter(this, intent);
         // The ad step runs first and the starter opens the episode screen afterwards.
         ActivityLifecycleHelper.showAdThen(this, starter);
      }
   }

   // Broadcast receivers
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         // Receives player broadcasts and keeps the list, the progress bar and the status line in
         // step with the player.
         final String action = intent.getAction();
         // Broadcasts are ignored while the player is on another playlist, so playback started
         // from another screen does not move this list or its progress bar.
         if (!isPlayingThisPlaylist()) {
            return;
         }
         if ("cloud.torviria.almohaisany.broadcast.STATE_CHANGED".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("cloud.torviria.almohaisany.broadcast.POSITION_CHANGED".equals(action)) {
            if (progressBar != null) {
               // A broadcast without a seek position moves the bar to 0.
               int seekPosition = intent.getIntExtra("cloud.torviria.almohaisany.extra.SEEK_POSITION", 0);
               progressBar.setProgress(seekPosition);
               if (currentTimeView == null) {
                  currentTimeView = (TextView)findViewById(R.id.time_current);
               }
               if (currentTimeView != null) {
                  currentTimeView.setText(TimeFormat.formatTime(seekPosition));
               }
            }
         }
         else if ("cloud.torviria.almohaisany.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
         }
         else if ("cloud.torviria.almohaisany.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("cloud.torviria.almohaisany.broadcast.ERROR".equals(action)) {
            // The error goes into the title view through showStatus, which also stores it so it
            // survives recreation.
            String errorText = intent.getStringExtra("cloud.torviria.almohaisany.extra.ERROR_MESSAGE");
            if (errorText != null) {
               showStatus(errorText);
            }
         }
      }
   }
   /**
    * Cache broadcasts are not filtered by playlist: every status change redraws the list, because
    * the rows read their state from the cache service.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("cloud.torviria.almohaisany.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADED".equals(action) ||
             "cloud.torviria.almohaisany.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
            String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
               playlist.indexOf(fromUri);
            }
         }
         else if ("cloud.torviria.almohaisany.AudioCache.broadcast.DELETED".equals(action)) {
            // The deletion toast is shown only when the deleted URI belongs to this playlist,
            // meaning indexOf found it.
            String fromUri = intent.getStringExtra("cloud.torviria.almohaisany.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && playlist != null) {
               if (playlist.indexOf(fromUri) != -1) {
                  Toast.makeText(Podcast25913.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if ("cloud.torviria.almohaisany.AudioCache.broadcast.LOADED".equals(action)) {
            // Only the two cache files this screen uses trigger a new sync and a redraw; loads of
            // any other cache file are ignored.
            String filename = intent.getStringExtra("cloud.torviria.almohaisany.extra.FILENAME");
            if (filename != null &&
                (filename.equals("audio_cache.dat") ||
                 filename.equals("Podcast25913_cache.dat"))) {
               cacheSyncTask = new CacheSyncTask();
               if (cacheSyncTask != null) {
                  cacheSyncTask.execute();
               }
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         else if ("cloud.torviria.almohaisany.AudioCache.broadcast.CANCELLED".equals(action)) {
         }
         else if ("cloud.torviria.almohaisany.AudioCache.broadcast.ERROR".equals(action)) {
            String errorText = intent.getStringExtra("cloud.torviria.almohaisany.extra.ERROR_MESSAGE");
            // Null and empty error messages are not shown.
            if (errorText != null && errorText.length() > 0) {
               Toast.makeText(Podcast25913.this, errorText, Toast.LENGTH_LONG).show();
            }
         }
      }
   }
   /**
    * Applies the results of load and expand requests sent to the playlist manager, and stops the
    * refresh spinner when an expand ends.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The match is computed against the old playlist before it is replaced. It stays false
            // when there is no service, which keeps the later audioService calls from running
            // while the service is null.
            boolean matched = false;
            if (audioService != null) {
               if (audioService.getPlaylist() == null) {
                  matched = true;
               }
               else if (!audioService.getPlaylist().matches(playlist)) {
                  matched = false;
               }
               else {
                  matched = true;
               }
            }
            // A loaded playlist always starts with repeat off and the shuffle mode from
            // getShuffleMode, whatever it was saved with.
            Playlist.RepeatMode repeat  = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist newPlaylist = Podcast25913_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffle = shuffle;
               // Syncing with the service comes before the adapter update, so the current track
               // carried over from the player is already set when the rows are drawn. The loaded
               // list is then saved again.
               syncWithService(playlist);
               updatePlaylistAdapter();
               savePlaylist();
               if (matched) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
         }
         else if ("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so it is rebuilt from the resource arrays; that
            // answer arrives as PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if ("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean matched = false;
            if (audioService != null) {
               if (audioService.getPlaylist() == null) {
                  matched = true;
               }
               else if (!audioService.getPlaylist().matches(playlist)) {
                  matched = false;
               }
               else {
                  matched = true;
               }
            }
            Playlist.RepeatMode repeat  = Playlist.RepeatMode.OFF;
            Playlist.ShuffleMode shuffle = getShuffleMode();
            Playlist newPlaylist = Podcast25913_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               playlist.repeatMode = repeat;
               playlist.shuffle = shuffle;
               // No save is sent here, because expandPlaylist already asked the manager to save
               // once expansion is done.
               syncWithService(playlist);
               updatePlaylistAdapter();
               if (matched) {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }
               supportInvalidateOptionsMenu();
            }
            // The spinner stops when an expand finishes, whether the new playlist was usable or
            // not.
            hideRefreshProgress();
         }
         else if ("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("cloud.torviria.almohaisany.PlaylistManager.extra.STATUS");
            if (status != null) {
               // Enum.valueOf throws IllegalArgumentException for a name PlaylistStatus does not
               // define. Of the statuses, only ERROR_EXPANDING is acted on, by stopping the
               // spinner.
               PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
               switch (playlistStatus) {
                  case ERROR_EXPANDING: {
                     hideRefreshProgress();
                  }
                  break;

                  default:
                  break;
               }
            }
         }
      }
   }
   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("cloud.torviria.almohaisany.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("cloud.torviria.almohaisany.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }
   /**
    * Each receiver is null while unregistered. onStart creates and registers one only when the
    * field is null, and onStop sets it back to null, so no receiver is registered twice.
    */
   private AudioServiceReceiver audioServiceReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private SetRingtoneReceiver ringtoneReceiver;

   // Intent factory methods
   private static Intent createPlayIntent(Context context,
                                   Playlist playlist,
                                   int trackIndex,
                                   String title) {
      // Builds an explicit PLAY intent for AudioService with the track index, player type 2, the
      // playlist id, the manager action prefix and an optional title. A PendingIntent that reloads
      // the saved playlist file is attached so the service can obtain the playlist without this
      // screen.
      Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.PLAY",
                                 null,
                                 context,
                                 AudioService.class);
      intent.putExtra("cloud.torviria.almohaisany.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 2);
      if (playlist != null) {
         intent.putExtra("cloud.torviria.almohaisany.extra.PLAYLIST_ID",
                         playlist.playlistId);
      }
      intent.putExtra("cloud.torviria.almohaisany.extra.PLAYLIST_MANAGER_PREFIX",
                      Podcast25913_PlaylistManager.getActionPrefix());
      if (title != null && !title.isEmpty()) {
         intent.putExtra("cloud.torviria.almohaisany.extra.TITLE", title);
      }

      Intent playlistLoadIntent = Podcast25913_PlaylistManager.createLoadIntent(context, "Podcast25913_playlist.json");
      // Each call takes a fresh id from NotificationIds, because PendingIntents with the same
      // request code and an equal intent would be shared rather than created anew.
      PendingIntent pendingIntent = PendingIntent.getService(context,
                                                             NotificationIds.nextId(),
                                                             playlistLoadIntent,
                                                             0);
      intent.putExtra("cloud.torviria.almohaisany.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
      return intent;
   }
   /**
    * Wraps the play intent so another component can fire it later, as download-and-play does to
    * start playback once the file is cached. Callers supply distinct request codes to keep the
    * PendingIntents apart.
    */
   static PendingIntent createPendingIntent(Context context,
                                                   Playlist playlist,
                                                   int trackIndex,
                                                   String title,
                                                   int requestCode) {
      Intent intent = createPlayIntent(context, playlist, trackIndex, title);
      PendingIntent pendingIntent = PendingIntent.getService(context,
                                                             requestCode,
                                                             intent,
                                                             0);
      return pendingIntent;
   }

   // UI helper methods
   private String buildNowPlayingText(AudioItem item) {
      // With a title, the text is the title, then an optional bracketed part, then the URI. For
      // example title "Intro" with author "Host", no album and no date gives "Intro (Host) "
      // followed by the URI. Without a title only the URI is used, and with a null item an empty
      // string is used.
      String nowPlayingText = "";
      if (item != null) {
         if (item.title != null &&
             item.title.length() > 0) {
            String title = item.title;
            String artist = item.author;
            String album = item.album;
            String year = item.date;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The bracket holds the author, album and formatted date in that order, separated by
            // commas, and any that are empty are left out; an album without an author starts the
            // bracket.
            if (hasArtist || hasAlbum || hasYear) {
               title += " (";
               if (hasArtist) {
                  title += artist;
                  if (hasAlbum) {
                     title += ", " + album;
                  }
                  if (hasYear) {
                     Date date = DateParser.parse(year);
                     title += ", " + DateUtils.formatDateTime(this,
                                                              date.getTime(),
                                                              DateUtils.FORMAT_SHOW_DATE |
                                                              DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasAlbum) {
                  title += album;
                  if (hasYear) {
                     Date date = DateParser.parse(year);
                     title += ", " + DateUtils.formatDateTime(this,
                                                              date.getTime(),
                                                              DateUtils.FORMAT_SHOW_DATE |
                                                              DateUtils.FORMAT_ABBREV_ALL);
                  }
               }
               else if (hasYear) {
                  Date date = DateParser.parse(year);
                  title += DateUtils.formatDateTime(this,
                                                    date.getTime(),
                                                    DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
               }
               title += ")";
            }
            if (title.length() > 0) {
               title += " ";
            }
            title += item.uri;
            nowPlayingText = title;
         }
         else if (item.uri != null &&
                  item.uri.length() > 0) {
            nowPlayingText = item.uri;
         }
      }
      // The result is always passed through the listening_to format, so even an empty text gets
      // the surrounding wording.
      nowPlayingText = getString(R.string.listening_to, nowPlayingText);
      return nowPlayingText;
   }
   private static boolean isExternalStorageMounted() {
      // Only MEDIA_MOUNTED counts here, so read-only media blocks ringtone setting; CacheSyncTask,
      // by contrast, also accepts read-only media.
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }
   private void expandPlaylist() {
      // Puts an empty playlist shell with the fixed key and id into the manager's static slot,
      // then asks the manager to fill it from the four resource arrays and save it to the JSON
      // file. The answer comes back as PLAYLIST_EXPANDED or ERROR.
      Intent intent = new Intent("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.action.EXPAND",
      		                       null,
                                 getApplicationContext(),
                                 Podcast25913_PlaylistManager.class);
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.key = "Podcast25913/podcast_playlist_0";
      expander.type = Playlist.PlaylistType.MANUAL;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = Playlist.RepeatMode.OFF;
      expander.playlistId = "cloud.torviria.almohaisany.Podcast25913_Episode";
      Podcast25913_PlaylistManager.setCurrentPlaylist(expander.build());
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.FILES_RES_ID",
                      R.array.Podcast25913_track_files);
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.TITLES_RES_ID",
                      R.array.Podcast25913_track_titles);
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Podcast25913_track_descriptions);
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                      R.array.Podcast25913_track_types);
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.FILENAME",
                      "Podcast25913_playlist.json");
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                      true);
      startService(intent);

      // The spinner shows at once if the menu exists, otherwise once the menu is created.
      showRefreshProgress();
   }
   private void savePlaylist() {
      Intent intent = new Intent("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.action.SAVE",
                                 null,
                                 this,
                                 Podcast25913_PlaylistManager.class);
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.FILENAME",
                      "Podcast25913_playlist.json");
      // The manager reads the playlist from its static slot, so the slot has to be filled before
      // the SAVE intent is sent.
      Podcast25913_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }
   private void setRepeatMode(Playlist.RepeatMode repeatMode,
                              String toastText) {
      if (audioService != null) {
         // The new mode goes to the player, the local playlist and the stored preference. The
         // preference file is named after SoundBoardActivity, so it is shared with any screen that
         // uses that name.
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }
      SharedPreferences prefs = getSharedPreferences("cloud.torviria.almohaisany.SoundBoardActivity",
                                                     Podcast25913.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            // commit writes to disk before returning, on the calling thread.
            editor.commit();
         }
      }
      // Menu selections pass null here and so show no toast; only taps on the repeat indicator
      // pass text.
      if (toastText != null && toastText.length() > 0) {
         if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
               toast.setText(toastText);
               toast.show();
            }
         }
      }
   }
   private boolean isPlayingThisPlaylist() {
      // True only when a service is bound, this screen has a playlist, and the two playlists
      // match.
      return audioService != null &&
            playlist != null &&
            playlist.matches(audioService.getPlaylist());
   }
   private boolean canWriteSettings() {
      // Below API 23 there is no runtime grant for writing system settings, so the check passes.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return Settings.System.canWrite(this);
      }
      return true;
   }
   private boolean hasPhoneService() {
      TelephonyManager telephonyManager =
          (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as having a phone, so only a device that reports
      // PHONE_TYPE_NONE is blocked from setting a call ringtone.
      return telephonyManager == null ||
             telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
   private void loadPlaylist(long maxAge) {
      // maxAge is in milliseconds and is passed to the manager with the file name. onCreate passes
      // 0 while track info is shown and DateUtils.DAY_IN_MILLIS, which is 86,400,000, otherwise.
      Intent intent = new Intent("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.action.LOAD",
                                 null,
                                 Podcast25913.this,
                                 Podcast25913_PlaylistManager.class);
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.FILENAME",
                      "Podcast25913_playlist.json");
      intent.putExtra("cloud.torviria.almohaisany.PlaylistManager.extra.MAX_AGE_MILLISECS",
                      maxAge);
      startService(intent);
   }
   private void showStatus(String text) {
      // The text is kept in statusText so that onSaveInstanceState can store it and onCreate can
      // show it again.
      statusText = text;
      if (titleView == null) {
         titleView = (TextView)findViewById(R.id.track_title);
      }
      if (titleView != null) {
         titleView.setText(text);
      }
   }
   private void playTrack(int index) {
      if (playlist != null) {
         // The index is set before anything else, so the list and the player agree on the current
         // track even when playback cannot start.
         playlist.setCurrentIndex(index);
      }
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      AudioItem current = null;
      if (adapter != null) {
         // The track is read through the adapter. Without an adapter, a matching item or a bound
         // service, nothing beyond the index change happens.
         current = adapter.getItem(index);
      }
      if (current != null &&
          audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.playerType = 2;
         audioService.setReady(true);
         Intent intent = new Intent(audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass());
         intent.putExtra("cloud.torviria.almohaisany.extra.TRACK_INDEX", index);
         if (cacheService != null) {
            // The saved position resumes playback: a progress of 0 or more is sent as SEEK_TO, and
            // a negative value means none is stored, so the service picks its own start.
            int progress = cacheService.getProgress(current.uri);
            if (progress >= 0) {
               intent.putExtra("cloud.torviria.almohaisany.extra.SEEK_TO", progress);
            }
         }
         startService(intent);
         // The title view is set to null so the next status update finds it again.
         titleView = null;
         // A bind is only made here when none is active; the service was already started by the
         // intent above.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
      }
   }

   private void updatePlaylistAdapter() {
      // Creates the adapter on the first call and afterwards only swaps in the new playlist and
      // cache status, so row views are reused. The scroll position is restored each time.
      if (recyclerView == null) {
         return;
      }
      if (recyclerView.getAdapter() == null) {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
            if (cacheService != null) {
               adapter.setCacheStatus(cacheService);
            }
         }
      }
      restoreScrollPosition();
      if (playlist != null) {
         if (audioService != null) {
            // Auto-play happens only when the service reports itself active, or when it is paused
            // on another playlist. Example: pending track 3 with the player paused on another list
            // plays track 3; with the player paused on this list it does not play. Either way the
            // pending track is cleared.
            if (pendingAutoPlayTrack >= 0) {
               boolean playerIsOurs = playlist.matches(audioService.getPlaylist());
               if ((audioService.isActive()) ||
                   (audioService.isPaused() && !playerIsOurs)) {
                  playTrack(pendingAutoPlayTrack);
               }
               pendingAutoPlayTrack = -1;
            }
            else if (startFromBeginning) {
               boolean playerIsOurs = playlist.matches(audioService.getPlaylist());
               if ((audioService.isActive()) ||
                   (audioService.isPaused() && !playerIsOurs)) {
                  playTrack(0);
               }
            }
            else {
               // With no pending track and no start request there is nothing to clear, so the
               // method ends here.
               return;
            }
            startFromBeginning = false;
         }
      }
   }
   private void showRefreshProgress() {
      // When the menu item exists the spinner replaces it at once; otherwise the flag defers the
      // spinner until onCreateOptionsMenu runs.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
         refreshInProgress = false;
      }
      else {
         refreshInProgress = true;
      }
   }
   private void hideRefreshProgress() {
      // Removing the action view brings back the normal refresh icon; the deferred flag is cleared
      // even when there is no menu item yet.
      if (refreshMenuItem != null) {
         MenuItemCompat.setActionView(refreshMenuItem, null);
      }
      refreshInProgress = false;
   }
   
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
      if (shuffle == null) {
         if (playlist != null) {
            shuffle = playlist.shuffle;
         }
         else if (audioService != null) {
            shuffle = audioService.getShuffleMode();
         }
         else {
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return shuffle;
   }
   private void saveScrollPosition() {
      // The first fully visible row is stored, or 0 when there is none, as with an empty list. The
      // playback state name and the current index are stored with it in this activity's own
      // preferences.
      if (layoutManager != null) {
         int index = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (index == RecyclerView.NO_POSITION) {
            index = 0;
         }
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(LISTINDEX_KEY, index);
               if (playlist != null) {
                  editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                  editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }
   private void restoreScrollPosition() {
      // Jump to the position the user was at last time
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Without a saved value the list scrolls to the top.
         int index = prefs.getInt(LISTINDEX_KEY, 0);
         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }
   // Carries the current track and playback state over from the
   // service's playlist to a newly loaded one, then hands it to the service.
   private void syncWithService(Playlist newPlaylist) {
      // Nothing happens without a service or a new playlist, and when the service holds no
      // playlist the new one is simply handed over.
      if (audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            Playlist current = playlist;
            boolean same = true;
            // Identical objects count as the same; otherwise every listed field, including the
            // items and the key, must be equal.
            if (current != servicePlaylist) {
               if (current instanceof Playlist) {
                  if (!ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) ||
                      !ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId) ||
                      !ObjectUtils.equal(servicePlaylist.type, current.type) ||
                      !ObjectUtils.equal(servicePlaylist.folder, current.folder) ||
                      !ObjectUtils.equal(servicePlaylist.shuffle, current.shuffle) ||
                      !ObjectUtils.equal(servicePlaylist.expandState, current.expandState) ||
                      !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) ||
                      !ObjectUtils.equal(servicePlaylist.timestamp, current.timestamp) ||
                      !ObjectUtils.equal(servicePlaylist.items, current.items) ||
                      !ObjectUtils.equal(servicePlaylist.key, current.key)) {
                     same = false;
                  }
               }
               else {
                  same = false;
               }
            }
            if (!same) {
               // A changed playlist that does not match the player's is left alone, and this
               // return also skips handing it to the service.
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               int index = servicePlaylist.getCurrentIndex();
               // The player's index is trusted only when it still points at the item the player
               // reports as current. Example: index 2 in the service's list but a different
               // current item means the new list is searched for that item, first with equals and
               // then by URI.
               if (index == -1 ||
                   !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null) {
                     index = -1;
                     if (newPlaylist.items != null) {
                        int size = newPlaylist.items.size();
                        for (int i = 0; i < size; i++) {
                           if (item.equals(newPlaylist.items.get(i))) {
                              index = i;
                              break;
                           }
                        }
                     }
                     if (index == -1) {
                        index = newPlaylist.indexOf(item.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }
               // When no valid index was found, such as -1, the new playlist keeps whatever
               // current index it already had.
               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The playback state is copied whenever the service has a playlist, including when the
            // two playlists were found to be the same.
            newPlaylist.playbackState = audioService.getPlaybackState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.playerType = 2;
      }
   }

   private boolean isLocalFile(String path) {
      // The path is mapped to its local file through the cache service before the existence check;
      // without a bound cache or with an empty path the answer is false.
      return cacheService != null &&
             path != null &&
             path.length() > 0 &&
             new File(cacheService.getLocalPath(path)).exists();
   }

   /**
    * Runs the cache check off the main thread and redraws the list only when an entry changed.
    */
   final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
      public CacheSyncTask() {
      }
      @Override
      protected Boolean doInBackground(Void... params) {
         // The services are read once: onStop and onDestroy clear the fields on the main thread
         // while this loop may still run.
         final AudioCacheService cacheService = Podcast25913.this.cacheService;
         final AudioService audioService = Podcast25913.this.audioService;
         boolean fileUpdated = false;
         if (playlist != null && cacheService != null) {
            String state = Environment.getExternalStorageState();
            // Read-only media counts as mounted here, because the task only checks whether files
            // exist.
            boolean mounted = Environment.MEDIA_MOUNTED.equals(state) ||
                              Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
            boolean networkAvailable = NetworkUtils.isOnline();
            if (audioService != null) {
               boolean playerIsOurs = playlist.matches(audioService.getPlaylist());
               // When another playlist is playing, the empty item makes isCurrent false for every
               // row.
               AudioItem current = playerIsOurs ? audioService.getCurrentItem() : AudioItem.empty();
               int size = playlist.size();
               for (int index = 0; index < size && !isCancelled(); index++) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     String fromUri = item.uri;
                     boolean isCurrent = item.matches(current);
                     if (cacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = cacheService.getItem(fromUri);
                        // A kept entry whose file has gone stops being kept, whether the media is
                        // unmounted or the file was removed.
                        if (cacheItem.kept) {
                           boolean isLocal = mounted &&
                                             isLocalFile(cacheItem.localPath);
                           if (!isLocal) {
                              cacheService.setKept(fromUri, false);
                              fileUpdated = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // A downloaded entry that is not yet kept becomes kept when its file
                           // exists and is reset to NONE when it does not; both results count as
                           // an update.
                           boolean isLocal = mounted &&
                                             isLocalFile(cacheItem.localPath);
                           if (isLocal) {
                              cacheService.setKept(fromUri, true);
                           }
                           else {
                              cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           fileUpdated = true;
                        }

                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Queued downloads are restarted only while online, and live streams and
                        // items that cannot be downloaded are skipped.
                        if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                           if (item.isDownloadable() &&
                               !item.type.isLiveStream()) {
                              cacheService.download(item.uri, false);
                           }
                        }
                        else if (cacheState == CacheItem.CacheState.PLAYING ||
                                 cacheState == CacheItem.CacheState.STREAMING) {
                           // An entry still marked as playing or streaming is set to STOPPED when
                           // the player is on another playlist or on another track of this one.
                           if (!playerIsOurs) {
                              // Player has been stopped
                              cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                              fileUpdated = true;
                           }
                           else if (!isCurrent) {
                              // Player has been stopped
                              cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                              fileUpdated = true;
                           }
                        }
                     }

                     // The player's current item takes its state from the player, such as PAUSED
                     // when the player is paused on it. When the player is neither playing nor
                     // paused, the entry keeps its state.
                     if (playerIsOurs && isCurrent) {
                        CacheItem.CacheState status = null;
                        if (audioService.isPlaying()) {
                           if (audioService.isStreaming()) {
                              status = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              status = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (audioService.isPaused()) {
                           status = CacheItem.CacheState.PAUSED;
                        }
                        if (status != null) {
                           cacheService.setStatus(fromUri, status);
                           fileUpdated = true;
                        }
                     }
                  }
               }
            }
            else {
               // Without a player only the file checks run; playing and queued states are left as
               // they are.
               int size = playlist.size();
               for (int index = 0; index < size && !isCancelled(); index++) {
                  AudioItem item = playlist.getItem(index);
                  if (item != null) {
                     String fromUri = item.uri;
                     if (cacheService.isInCache(fromUri)) {
                        CacheItem cacheItem = cacheService.getItem(fromUri);
                        if (cacheItem.kept) {
                           boolean isLocal = mounted &&
                                             isLocalFile(cacheItem.localPath);
                           if (!isLocal) {
                              cacheService.setKept(fromUri, false);
                              fileUpdated = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean isLocal = mounted &&
                                             isLocalFile(cacheItem.localPath);
                           if (isLocal) {
                              cacheService.setKept(fromUri, true);
                           }
                           else {
                              cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           fileUpdated = true;
                        }
                     }
                  }
               }
            }
         }
         else if (playlist != null) {
            if (cacheService == null) {
               // Cache service not connected yet
            }
         }
         // Stays false when the playlist or the cache service is missing, so nothing is redrawn.
         return fileUpdated;
      }
      @Override
      protected void onPostExecute(Boolean fileUpdated) {
         // Cancellation, which onStop requests, or a run that changed nothing, leaves the list as
         // it is.
         if (!isCancelled() &&
             fileUpdated &&
             recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
      @Override
      protected void onCancelled() {
      }
   }
   private void requestWriteSettingsPermission(final int ringtoneRequest,
                                               final int trackIndex) {
      // Both pending values are set before the dialog appears, so onActivityResult can resume the
      // request after the settings screen closes.
      pendingRingtoneRequest = ringtoneRequest;
      pendingRingtoneTrack = trackIndex;
      showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton) {
                  switch (whichButton) {
                     case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen opens on this app's package, and its result comes
                        // back to onActivityResult under REQUEST_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:cloud.torviria.almohaisany"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                     }
                     break;

                     default: {
                        // Declining in the dialog drops the pending request, so returning from
                        // elsewhere does not set anything.
                        pendingRingtoneRequest = -1;
                        pendingRingtoneTrack = -1;
                     }
                     break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingRingtoneRequest = -1;
                  pendingRingtoneTrack = -1;
               }
            }
      );
   }

   private void setRingtone(int trackIndex, int ringtoneType) {
      // The checks run in order: storage, playlist, valid index, live stream, then phone support,
      // and each failure shows its own toast and returns.
      if (!isExternalStorageMounted()) {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                  ringtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
         return; 
      }
      
      if (playlist != null) {
         AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
         if (item != null) {
            if (item.type.isLiveStream()) {
               Toast.makeText(this,
                              getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(ringtoneType)),
                              Toast.LENGTH_LONG).show();
               return;
            }
            else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
               // The phone check applies only to TYPE_RINGTONE. A device without phone support can
               // still set notification and alarm sounds.
               Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
               return;
            }
            // The item, the playlist folder and the type go to SetRingtoneService, which reports
            // back through the broadcasts SetRingtoneReceiver listens for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("cloud.torviria.almohaisany.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("cloud.torviria.almohaisany.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("cloud.torviria.almohaisany.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
         }
         else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
   }
   private String ringtoneTypeName(int type) {
      // Maps the three RingtoneManager types to their display names for toasts.
      int id = 0;
      switch (type) {
         case RingtoneManager.TYPE_RINGTONE: {
            id = R.string.ringtone;
         }
         break;
         
         case RingtoneManager.TYPE_NOTIFICATION: {
            id = R.string.notification_sound;
         }
         break;

         case RingtoneManager.TYPE_ALARM: {
            id = R.string.alarm_sound;
         }
         break;
         
         default: {
            // Any type other than the three handled ones throws, so callers must pass only those
            // types.
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      }
      return getString(id);
   }
   /**
    * Sets a ringtone, notification or alarm sound from a track once WRITE_EXTERNAL_STORAGE is
    * granted. Callers pass a SET_* code as ringtoneRequest and the track index. Both are stored as
    * pending so the permission callbacks can finish the request later.
    */
   private void setRingtoneWithPermission(int ringtoneRequest,
                                          int trackIndex) {
      pendingRingtoneRequest = ringtoneRequest;
      pendingRingtoneTrack = trackIndex;
      if (ContextCompat.checkSelfPermission(
                                                  this,
                                                  Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                           case DialogInterface.BUTTON_POSITIVE: {
                              // The pending code is read when the button is pressed and becomes
                              // the permission request code, so onRequestPermissionsResult can
                              // tell the three requests apart.
                              ActivityCompat.requestPermissions(Podcast25913.this,
                                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                pendingRingtoneRequest);
                           }
                           break;

                           default: {
                              pendingRingtoneRequest = -1;
                              pendingRingtoneTrack = -1;
                           }
                           break;
                        }
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingRingtoneRequest = -1;
                        pendingRingtoneTrack = -1;
                     }
                  }
            );
         }
         else {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(Podcast25913.this,
                                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                              ringtoneRequest);
         }
      }
      else {
         // setRingtone takes the track index first and the RingtoneManager type second.
         switch (ringtoneRequest) {
            case SET_RINGTONE: {
               // Permission has already been granted
               setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case SET_NOTIFICATION: {
               setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

            case SET_ALARM: {
               setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
            break;
         }
         pendingRingtoneRequest = -1;
         pendingRingtoneTrack = -1;
      }
   }
   private void showPermissionDialog(String message,
                                     DialogInterface.OnClickListener listener,
                                     DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons and tells them apart by whichButton; Cancel reaches its
      // default branch, which clears the pending request.
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private boolean isNewBad7Html(String fromUri) {
      // True when the URI is non-null and differs from the one stored in lastBad7Html. Example:
      // with "a" stored, "a" gives false and "b" gives true, and a null URI gives false.
      if (fromUri != null &&
          !fromUri.equals(lastBad7Html)) {
         return true;
      }
      return false;
   }
   /**
    * The trackInfo fields hold the text the about dialog shows; onSaveInstanceState stores them
    * and onCreate reads them back.
    */
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;

   // Track info
   private View trackInfoView;
   /**
    * The last text passed to showStatus, stored with the instance state.
    */
   private String statusText;
   /**
    * The running fetch, kept so that cancelling the progress dialog or destroying the activity can
    * cancel it.
    */
   TrackInfoTask trackInfoTask;
   /**
    * The track whose info is being fetched. It is saved as a parcelable, and a non-null value
    * after restore counts as showing info in onCreate.
    */
   AudioItem gettingTrackInfo;
   /**
    * Vertical scroll of the description, saved while the dialog is open and applied by
    * onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * URI of the last stream whose metadata came back empty; isNewBad7Html compares against it so
    * that stream is not queried again right away.
    */
   volatile String lastBad7Html;
   boolean showingTrackInfo;
   /**
    * Set from Playlist.isExpandable. When true, onStop saves the playlist and onRestart reloads or
    * expands it.
    */
   private boolean playlistExpandable;
   /**
    * Keys in the activity's own preferences, written by saveScrollPosition; restoreScrollPosition
    * reads only the list index.
    */
   private static final String CURRENT_TRACK_KEY = "currentTrack";
   private static final String PLAYER_STATE_KEY  = "playerState";
   private static final String LISTINDEX_KEY     = "listIndex";

   private void showTrackInfo(final AudioItem item,
                              final ShoutcastMetadata shoutcastMetadata) {
      // The fetch counts as finished, so cancelling the progress dialog afterwards has nothing
      // left to cancel.
      trackInfoTask = null;
      gettingTrackInfo = null;
      // The dialog work is posted to the Handler made with the activity, so the UI is changed on
      // its looper whatever thread delivered the result.
      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               removeDialog(DIALOG_ABOUT_TRACK_PROGRESS);
               String shoutcastInfo = "";
               // Metadata with a song title gives the track title, a blank line and the song
               // title. The shoutcast block lists the online status, listener counts, peak,
               // maximum and bitrate, one per line.
               if (shoutcastMetadata != null &&
                   shoutcastMetadata != ShoutcastMetadata.empty()) {
                  String lineSeparator = System.getProperty("line.separator");
                  trackInfoTitle = (shoutcastMetadata.getSongTitle().length() > 0 ?
                                    item.title +
                                    lineSeparator +
                                    lineSeparator +
                                    shoutcastMetadata.getSongTitle() :
                                    item.title);
                  shoutcastInfo = getString(shoutcastMetadata.online != 0 ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) +
                                  lineSeparator +
                                  getString(R.string.metadata_current_listeners,
                                            shoutcastMetadata.currentListeners,
                                            shoutcastMetadata.uniqueListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_peak_listeners,
                                            shoutcastMetadata.peakListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_max_listeners,
                                            shoutcastMetadata.maxListeners) +
                                  lineSeparator +
                                  getString(R.string.metadata_bitrate,
                                            shoutcastMetadata.bitrate);
               }
               else {
                  trackInfoTitle = item.title;
               }
               trackInfoShoutcast = shoutcastInfo;
               // Artist, album and year are always set empty here, so onPrepareDialog hides those
               // rows.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;

               // The description starts at the top each time new info is shown.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_ABOUT_TRACK);
               isNewBad7Html(item.uri);
            }
         });
      }
   }

   // Activity handlers
   @Override
   protected Dialog onCreateDialog(int id) {
      // The legacy dialog API creates each dialog once and reuses it; removeDialog forces a fresh
      // one on the next showDialog.
      Dialog dialog = null;
      switch (id) {
         case DIALOG_ABOUT_TRACK: {
            // The inflated view is kept in a field so that onPrepareDialog and onSaveInstanceState
            // can reach its text and scroll views.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                                                              null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int whichButton) {
                        // OK and cancel both clear the flag, so the dialog is not restored after
                        // recreation.
                        showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  });
            dialog = builder.create();
         }
         break;

         case DIALOG_ABOUT_TRACK_PROGRESS: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling while the fetch runs cancels the task and drops the dialog, so no
                  // result dialog follows.
                  if (trackInfoTask != null) {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfo = null;
                     removeDialog(DIALOG_ABOUT_TRACK_PROGRESS);
                  }
               }
            });
         }
         break;

         default: {
            dialog = super.onCreateDialog(id);
         }
         break;
      }
      return dialog;
   }
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      // Runs each time showDialog is called, so the about dialog shows the latest fields and the
      // progress dialog starts a new fetch.
      super.onPrepareDialog(id, dialog);
      switch (id) {
         case DIALOG_ABOUT_TRACK: {
            if (showingTrackInfo &&
                trackInfoView != null) {
               TextView tv;
               View headingView;
               final ScrollView scrollView;

               tv = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (tv != null) {
                  // An empty title is replaced by the track_has_no_title text.
                  String title = trackInfoTitle;
                  if (title == null ||
                      title.length() == 0) {
                     title = getString(R.string.track_has_no_title);
                  }
                  tv.setText(title);
               }

               headingView = trackInfoView.findViewById(R.id.artist_heading);
               View lineView = trackInfoView.findViewById(R.id.artist_line);
               tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
               // Each section's heading, divider and text are shown together when the field has
               // text and set to GONE together when it does not, so empty sections take no space.
               if (trackInfoArtist != null &&
                   trackInfoArtist.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoArtist);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.album_heading);
               lineView = trackInfoView.findViewById(R.id.album_line);
               tv = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum != null &&
                   trackInfoAlbum.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoAlbum);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.year_heading);
               lineView = trackInfoView.findViewById(R.id.year_line);
               tv = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear != null &&
                   trackInfoYear.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoYear);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
               lineView = trackInfoView.findViewById(R.id.shoutcast_line);
               tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast != null &&
                   trackInfoShoutcast.length() > 0){
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoShoutcast);
                     tv.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }

               headingView = trackInfoView.findViewById(R.id.description_heading);
               lineView = trackInfoView.findViewById(R.id.description_line);
               tv = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription != null &&
                   trackInfoDescription.length() > 0) {
                  if (headingView != null) {
                     headingView.setVisibility(View.VISIBLE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.VISIBLE);
                  }
                  if (tv != null) {
                     tv.setText(trackInfoDescription);
                     tv.setVisibility(View.VISIBLE);
                     scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted so it applies after the text has been laid out;
                        // scrolling right away could be clamped to the old height.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0,trackInfoScrollY); 
                           }
                        });
                     }
                  }
               }
               else {
                  if (headingView != null) {
                     headingView.setVisibility(View.GONE);
                  }
                  if (lineView != null) {
                     lineView.setVisibility(View.GONE);
                  }
                  if (tv != null) {
                     tv.setVisibility(View.GONE);
                  }
               }
            }
         }
         break;

         case DIALOG_ABOUT_TRACK_PROGRESS: {
            // Live streams fetch stream metadata, remote files fetch over HTTP and assets are read
            // from a file descriptor; every path ends in showTrackInfo or in an error dialog.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
               if (item.type.isLiveStream()) {
                  // A stream that last returned empty metadata is not queried again, and its
                  // dialog opens with empty metadata at once.
                  if (isNewBad7Html(item.uri)) {
                     gettingTrackInfo = item;
                     OnTrackInfoReadyListener listener = new OnTrackInfoReadyListener() {
                        @Override
                        public void onTrackInfoReady(ShoutcastMetadata metadata) {
                           if (metadata == null ||
                               metadata == ShoutcastMetadata.empty()) {
                              // An empty answer records this stream, so the next request for it
                              // skips the network.
                              lastBad7Html = item.uri;
                           }
                           showTrackInfo(item, metadata);
                        }
                     };
                     StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                     trackInfoTask = streamInfoTask;
                     streamInfoTask.execute(new String[]{item.uri});
                  }
                  else {
                     showTrackInfo(item, ShoutcastMetadata.empty());
                  }
               }
               else {
                  gettingTrackInfo = item;
                  OnTrackInfoReadyListener listener = new OnTrackInfoReadyListener() {
                     @Override
                     public void onTrackInfoReady(ShoutcastMetadata metadata) {
                        showTrackInfo(item, metadata);
                     }
                  };
                  if (!item.isAsset()) {
                     HttpInfoTask httpInfoTask = new HttpInfoTask(listener);
                     trackInfoTask = httpInfoTask;
                     httpInfoTask.execute(new String[]{item.uri});
                  }
                  else {
                     LocalInfoTask localInfoTask = new LocalInfoTask(listener);
                     trackInfoTask = localInfoTask;
                     try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder joined with the URI, or the URI
                        // alone when the folder is null or empty. For example folder "audio" and
                        // URI "ep1.mp3" give "audio/ep1.mp3".
                        String assetName = folder != null && !"".equals(folder)
                                           ? folder + "/" + uri
                                           : uri;
                        localInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                     }
                     catch (IOException e) {
                        // When the asset cannot be opened the fetch is abandoned, the progress
                        // dialog is removed and an error dialog is shown instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 String message = getString(R.string.failed_to_open_audio_file,
                                                            item.uri);
                                 String critical = getString(R.string.critical_error);
                                 removeDialog(DIALOG_ABOUT_TRACK_PROGRESS);
                                 FragmentManager fragmentManager = getFragmentManager();
                                 if (fragmentManager != null) {
                                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                    if (fragmentTransaction != null) {
                                       fragmentTransaction.add(new ErrorDialogFragment(Podcast25913.this,
                                                                                       message,
                                                                                       critical,
                                                                                       true),
                                                               "ErrorDialog");
                                       fragmentTransaction.commit();
                                    }
                                 }
                              }
                           });
                        }
                     }
                  }
               }
            }
            else {
               // Without a track to look up, the progress dialog is replaced by an error dialog.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        String message = getString(R.string.can_not_get_file_info);
                        String critical = getString(R.string.critical_error);
                        removeDialog(DIALOG_ABOUT_TRACK_PROGRESS);
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                           FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                           if (fragmentTransaction != null) {
                              fragmentTransaction.add(new ErrorDialogFragment(Podcast25913.this,
                                                                              message,
                                                                              critical,
                                                                              true),
                                                      "ErrorDialog");
                              fragmentTransaction.commit();
                           }
                        }
                     }
                  });
               }
            }
         }
         break;
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // The flag is reset in onPause.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // A running lookup is saved so that onCreate knows track info was on screen.
      if (gettingTrackInfo != null) {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
      }
      outState.putString("LastBad7Html", lastBad7Html);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read only while the about dialog is shown; otherwise the last stored
      // value is saved.
      if (showingTrackInfo &&
          trackInfoView != null) {
         View view = trackInfoView.findViewById(R.id.scrollview);
         if (view != null) {
            trackInfoScrollY = view.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // The deferred-spinner flag is saved under this key so a refresh that was running is shown
      // again after recreation.
      outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
      outState.putString("StatusText", statusText);
   }
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      // The manager must exist before onStart registers the receivers.
      broadcastManager = LocalBroadcastManager.getInstance(this); 
      
      setToolbarTitle(R.string.Podcast25913_activity_title);

      // UI widgets
      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // Fixed size tells RecyclerView that content changes do not alter its own size, which skips
      // relayout of the list container.
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Only the -1 placeholder is replaced, so a color set earlier is kept.
      if (themeColor == -1) {
         themeColor = AppColors.getThemeColor(this);
      }

      boolean showingInfo = false;
      if (savedInstanceState != null) {
         showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = showingInfo;
         lastBad7Html = savedInstanceState.getString("LastBad7Html");

         // A lookup that was running counts as showing info, which makes the playlist load below
         // use a max age of 0.
         gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfo != null) {
            showingInfo = true;
         }

         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // A restored status is shown at once in the title view.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) {
            showStatus(statusText);
         }
         refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // Without the extra, -1 means no auto-play.
         pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      }

      startFromBeginning = false;
      // When the manager is busy, this screen waits for its broadcast instead of starting another
      // request. Otherwise an expandable playlist is loaded from its file and a fixed one is built
      // from resources.
      if (!Podcast25913_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this);
         if (playlistExpandable) {
            needRefreshAction = true;
            // Example: with track info on screen maxAge is 0; otherwise it is one day, 86,400,000
            // ms.
            long maxAge = (showingTrackInfo || showingInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
            loadPlaylist(maxAge);
         }
         else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.key = "Podcast25913/podcast_playlist_0";
            expander.expandState = Playlist.PlaylistExpander.ExpandState.IDLE;
            Resources resources = getResources();
            String[] trackFiles = resources.getStringArray(R.array.Podcast25913_track_files);
            String[] trackTitles = resources.getStringArray(R.array.Podcast25913_track_titles);
            String[] trackDescriptions = resources.getStringArray(R.array.Podcast25913_track_descriptions);
            String[] trackTypes = resources.getStringArray(R.array.Podcast25913_track_types);
            expander.items = null;
            expander.expandState = Playlist.PlaylistExpander.ExpandState.IDLE;
            expand: {
               // The four arrays must have equal lengths. Example: 5 files and 4 titles leave
               // items null, yet the playlist is still marked DONE with a timestamp.
               if (trackFiles != null &&
                   trackTitles != null &&
                   trackDescriptions != null &&
                   trackTypes != null &&
                   trackFiles.length == trackTitles.length &&
                   trackFiles.length == trackDescriptions.length &&
                   trackFiles.length == trackTypes.length) {
                  expander.items = new ArrayList<>(trackFiles.length);
                  int count = trackFiles.length;
                  for (int i = 0; i < count; i++) {
                     if (expander.expandState == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                        break expand;
                     }
                     String file = trackFiles[i];
                     // valueOf throws for a type name that AudioItem.Type does not define.
                     AudioItem.Type type = AudioItem.Type.valueOf(trackTypes[i]);
                     AudioItem.Builder builder = new AudioItem.Builder();
                     builder.uri = file;
                     builder.title = trackTitles[i];
                     builder.description = trackDescriptions[i];
                     builder.type = type;
                     AudioItem item = builder.build();
                     expander.items.add(item);
                  }
               }
               expander.timestamp = System.currentTimeMillis();
               expander.expandState = Playlist.PlaylistExpander.ExpandState.DONE;
            }
            expander.type = Playlist.PlaylistType.MANUAL;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.playlistId = "cloud.torviria.almohaisany.Podcast25913_Episode";
            // Building directly means no PLAYLIST_LOADED broadcast arrives, so the adapter is
            // updated here.
            playlist = expander.build();
            updatePlaylistAdapter();
         }
      }
      else {
         // On a fresh start expandability is read now; after a restore the saved flags are kept.
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this);
            needRefreshAction = playlistExpandable;
         }
         if (Podcast25913_PlaylistManager.isExpanding(this)) {
            showRefreshProgress();
         }
      }

      // The hardware volume keys adjust the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      // The ad is placed into the content ad layout of the inflated screen.
      ActivityLifecycleHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      
      // Save rotation
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }
   }
   @Override
   public void onStart() {
      super.onStart();

      // The mode is read on every start; only DOWNLOAD enables the download entries in the context
      // menu.
      playMode = PodcastPreferences.getPlayMode(this);
      downloadsAllowed = (playMode == PlayMode.DOWNLOAD);

      // Player type 2 identifies this screen's player to the service; BIND_AUTO_CREATE creates the
      // service if it is not running.
      if (!serviceBound &&
          !serviceBinding) {
         serviceBinding = true;
         Intent intent = new Intent("cloud.torviria.almohaisany.audio.action.START",
                                  null,
                                  this,
                                  AudioService.class);
         intent.putExtra("cloud.torviria.almohaisany.extra.PLAYER_TYPE", 2);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      if (!cacheBound &&
          !cacheBinding) {
         cacheBinding = true;
         Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.START",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
         // The cache service is started as well as bound, so it keeps running after onStop unbinds
         // it until it is stopped.
         startService(intent);
         int flags = Context.BIND_AUTO_CREATE |
                     Context.BIND_IMPORTANT;
         bindService(intent, cacheConnection, flags);
      }
      else if (cacheBound &&
               cacheService != null) {
         // When the cache was already bound, only the cache files are selected again.
         cacheService.switchFile("audio_cache.dat");
         cacheService.mergeCache("Podcast25913_cache.dat");
      }
      if (cacheReceiver == null) {
         IntentFilter filter = new IntentFilter("cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADED");
         filter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.STATUS_CHANGE");
         filter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.ALREADY_IN_CACHE");
         filter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.DELETED");
         filter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.LOADED");
         filter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.CANCELLED");
         filter.addAction("cloud.torviria.almohaisany.AudioCache.broadcast.ERROR");
         // CATEGORY_DEFAULT is added to each filter, so the broadcasts must carry that category to
         // match.
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         if (cacheReceiver != null) {
            broadcastManager.registerReceiver(cacheReceiver, filter);
         }
      }
      if (audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("cloud.torviria.almohaisany.broadcast.STATE_CHANGED");
         filter.addAction("cloud.torviria.almohaisany.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("cloud.torviria.almohaisany.broadcast.POSITION_CHANGED");
         filter.addAction("cloud.torviria.almohaisany.broadcast.TRACK_CHANGED");
         filter.addAction("cloud.torviria.almohaisany.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }
      if (ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("cloud.torviria.almohaisany.SetRingtoneService.RINGTONE_SET");
         filter.addAction("cloud.torviria.almohaisany.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }
      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }
   }
   @Override
   public void onStop() {
      super.onStop();

      // An expandable playlist is saved only while the manager is neither saving nor expanding, so
      // no second save overlaps one in progress.
      if (playlistExpandable &&
          !Podcast25913_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }
      // Cancelling makes the running sync skip its redraw; the list may already be detached by
      // then.
      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }
      if (serviceBound) {
         unbindService(audioConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      // The adapter drops its cache reference before the service is unbound.
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
         adapter.setCacheStatus(null);
      }
      // The cache is saved while cacheService is still set, because the field is set to null a few
      // lines later.
      AudioCacheService.saveCacheIfChanged(this, cacheService);
      if (cacheBound) {
         unbindService(cacheConnection);
         cacheBound = false;
         cacheBinding = false;
         cacheService = null;
      }
      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }
      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }
      // View references are set to null so the next start looks them up again.
      titleView = null;
      progressBar = null;
      // Any spinner is removed, and the deferred flag is cleared too.
      hideRefreshProgress();
   }

   @Override
   public void onDestroy() {
      // A running info fetch is cancelled so its result does not reach a destroyed activity.
      if (trackInfoTask != null) {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      super.onDestroy();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu,
                                   int trackIndex) {
      // Nothing is added for an index outside the playlist. The header uses the track title or a
      // generic title when the item is null.
      if (playlist != null &&
          playlist.isValidIndex(trackIndex)) {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null) {
            menu.setHeaderTitle(item.title);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // Without a bound cache service only the share entry can appear.
         if (cacheService != null) {
            boolean playerIsOurs;
            // This branch covers downloadable remote items that are not available in the cache;
            // everything else uses the play-based branch below.
            if (item != null &&
                item.isDownloadable() &&
                !item.isLocal() &&
                !cacheService.isAvailable(item.uri)) {
               if (downloadsAllowed) {
                  // Download and play, download
                  CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
                  // The download entries are hidden while the item is queued, downloading,
                  // downloaded or playing, and download-and-play is also hidden while streaming.
                  // Downloads must be enabled by the play mode.
                  boolean show = cacheState != CacheItem.CacheState.QUEUED &&
                                 cacheState != CacheItem.CacheState.DOWNLOADING &&
                                 cacheState != CacheItem.CacheState.DOWNLOADED &&
                                 cacheState != CacheItem.CacheState.PLAYING;
                  if (show) {
                     if (cacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING) {
                        menu.add(TYPE_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
                     }
                     menu.add(TYPE_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
                  }
               }

               // Cancel download
               if (cacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING) {
                  // Cancel appears only during an active download.
                  menu.add(TYPE_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
               }

               // Stream
               CacheItem.CacheState cacheState = cacheService.getStatus(item.uri);
               // Stream is offered unless the item is streaming, downloading, downloaded or
               // playing.
               if (cacheState != CacheItem.CacheState.STREAMING &&
                   cacheState != CacheItem.CacheState.DOWNLOADING &&
                   cacheState != CacheItem.CacheState.DOWNLOADED &&
                   cacheState != CacheItem.CacheState.PLAYING) {
                  menu.add(TYPE_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
               }

               // The player counts as ours only when it holds this playlist and this row is the
               // current track.
               playerIsOurs = audioService != null &&
                              playlist.matches(audioService.getPlaylist()) &&
                              playlist.isCurrent(trackIndex);

               // Pause
               if (playerIsOurs && audioService.isPlaying()) {
                  menu.add(TYPE_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
               }

               // Stop, rewind
               if (playerIsOurs &&
                   (audioService.isPlaying() ||
                    audioService.isPaused())) {
                  menu.add(TYPE_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                  // Rewind needs a position greater than 0, so a track at its start offers no
                  // rewind.
                  if (audioService != null &&
                      audioService.getPosition() > 0) {
                     menu.add(TYPE_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               }
               else if (cacheService.getProgress(item.uri) > 0) {
                  // When the player is elsewhere, rewind is offered for a saved position greater
                  // than 0.
                  menu.add(TYPE_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
               }
            }
            else {
               playerIsOurs = audioService != null &&
                              playlist.matches(audioService.getPlaylist()) &&
                              playlist.isCurrent(trackIndex);
               // This branch reads the state stored in the playlist, which syncWithService copies
               // from the player, rather than asking the service.
               AudioService.PlaybackState playerState = playlist.playbackState;

               // Play
               if (!playerIsOurs ||
                   playerState != AudioService.PlaybackState.Playing) {
                  // Play is offered unless this track is the one playing.
                  menu.add(TYPE_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
               }

               // Pause appears while playing or preparing, and stop appears in any state other
               // than Stopped.
               if (playerIsOurs) {
                  // Pause
                  if (playerState == AudioService.PlaybackState.Playing ||
                      playerState == AudioService.PlaybackState.Preparing) {
                     menu.add(TYPE_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
                  }
                  // Stop
                  if (playerState != AudioService.PlaybackState.Stopped) {
                     menu.add(TYPE_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
                  }
                  // Rewind
                  if (audioService != null &&
                      audioService.getPosition() > 0) {
                     menu.add(TYPE_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
                  }
               }
               else if (cacheService.getProgress(item.uri) > 0) {
                  menu.add(TYPE_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
               }

               // Delete appears only for items with a cached copy.
               if (item != null &&
                   cacheService.isAvailable(item.uri)) {
                  // Delete
                  menu.add(TYPE_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
               }
            }
         }
         // Share is added after the other entries, so it sits at the end of the menu.
         if (canShare) {
            menu.add(TYPE_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // The item id carries the track index; NO_POSITION marks entries this screen did not create.
      int trackIndex = menuItem.getItemId();
      if (trackIndex == RecyclerView.NO_POSITION) {
         return super.onContextItemSelected(menuItem);
      }

      switch (menuItem.getGroupId()) {
         case TYPE_STREAM:
         case TYPE_PLAY: {
            // Stream and play take the same route; playTrack passes the index and any saved
            // position, and the service chooses the source.
            playTrack(trackIndex);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }
         break;

         case TYPE_PAUSE: {
            // Pause and stop act only on the row the player is on; for any other row they do
            // nothing.
            if (audioService != null &&
                playlist != null) {
               boolean playerIsOurs = playlist.matches(audioService.getPlaylist()) &&
                                      playlist.isCurrent(trackIndex);
               if (playerIsOurs) {
                  audioService.playerType = 2;
                  audioService.setReady(true);
                  Intent intent = new Intent(audioService.getPauseAction(),
                                             null,
                                             this,
                                             audioService.getClass());
                  startService(intent);
               }
            }
         }
         break;

         case TYPE_STOP: {
            if (audioService != null &&
                playlist != null) {
               boolean playerIsOurs = playlist.matches(audioService.getPlaylist()) &&
                                      playlist.isCurrent(trackIndex);
               if (playerIsOurs) {
                  audioService.playerType = 2;
                  audioService.setReady(true);
                  Intent intent = new Intent(audioService.getStopAction(),
                                             null,
                                             this,
                                             audioService.getClass());
                  startService(intent);
               }
            }
         }
         break;

         case TYPE_REWIND: {
            if (audioService != null &&
                playlist != null) {
               // Tracks whether any position was reset, so the list is redrawn only then.
               boolean changed = false;
               boolean playerIsOurs = playlist.matches(audioService.getPlaylist()) &&
                                      playlist.isCurrent(trackIndex);
               // On the playing track the player seeks to 0 and the saved progress is cleared. On
               // any other track only the saved progress becomes 0, so the next play sends SEEK_TO
               // 0 and starts from the beginning.
               if (playerIsOurs) {
                  audioService.playerType = 2;
                  audioService.setReady(true);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.setProgress(playlist.getUri(trackIndex), 0);
                  }
                  changed = true;
               }
               else if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(trackIndex), 0);
                  changed = true;
               }
               if (changed) {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
         }
         break;
         
         case TYPE_DOWNLOAD_AND_PLAY: {
            if (playlist != null) {
               // Download-and-play passes a PendingIntent to the cache, which fires it when the
               // file is ready. Live streams and items that cannot be downloaded are skipped.
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null &&
                   item.isDownloadable() &&
                   !item.type.isLiveStream()) {
                  // A fresh request code keeps this PendingIntent apart from those made for other
                  // tracks.
                  int requestCode = NotificationIds.nextId();
                  final PendingIntent playIntent = createPendingIntent(this, playlist, trackIndex, item.title, requestCode);
                  if (playIntent != null) {
                     if (cacheService != null) {
                        cacheService.download(item.uri, false, true, playIntent);
                     }
                     else {
                        // Without a bound service the same request travels as an intent, carrying
                        // the URI, the autoplay flag and the play intent.
                        Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DOWNLOAD",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioCacheService.class);
                        intent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", item.uri);
                        intent.putExtra("cloud.torviria.almohaisany.extra.AUTOPLAY", true);
                        intent.putExtra("cloud.torviria.almohaisany.extra.AUTOPLAY_INTENT", playIntent);
                        startService(intent);
                     }
                     getAnalyticsEvent();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
         }
         break;
         
         case TYPE_DOWNLOAD: {
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null &&
                   item.isDownloadable() &&
                   !item.type.isLiveStream()) {
                  // Plain downloads are requested through the bound service when there is one, and
                  // otherwise through an intent with autoplay set to false.
                  if (cacheService != null) {
                     cacheService.download(item.uri, false);
                  }
                  else {
                     Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                     intent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", item.uri);
                     intent.putExtra("cloud.torviria.almohaisany.extra.AUTOPLAY", false);
                     startService(intent);
                  }
               }
            }
         }
         break;
         
         case TYPE_CANCEL_DOWNLOAD: {
            if (playlist != null) {
               // Cancel is only sent through a bound cache service; without one nothing happens.
               if (cacheService != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     cacheService.cancelDownload(item.uri);
                  }
               }
            }
         }
         break;
         
         case TYPE_DELETE: {
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  // Delete uses the bound service if there is one, otherwise a DELETE intent
                  // carrying the URI.
                  if (cacheService != null) {
                     cacheService.deleteCache(item.uri);
                  }
                  else {
                     Intent intent = new Intent("cloud.torviria.almohaisany.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                     intent.putExtra("cloud.torviria.almohaisany.extra.FROM_URI", item.uri);
                     startService(intent);
                  }
               }
            }
         }
         break;

         case TYPE_SET_RINGTONE: {
            if (canSetRingtone) {
               // The write-settings grant is checked first and the storage permission second; each
               // step stores the pending request, so the flow continues after either system
               // screen.
               if (canWriteSettings()) {
                  setRingtoneWithPermission(SET_RINGTONE, trackIndex);
               }
               else {
                  requestWriteSettingsPermission(SET_RINGTONE, trackIndex);
               }
            }
         }
         break;

         case TYPE_SET_NOTIFICATION: {
            if (canSetNotification) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(SET_NOTIFICATION, trackIndex);
               }
               else {
                  requestWriteSettingsPermission(SET_NOTIFICATION, trackIndex);
               }
            }
         }
         break;

         case TYPE_SET_ALARM: {
            if (canSetAlarm) {
               if (canWriteSettings()) {
                  setRingtoneWithPermission(SET_ALARM, trackIndex);
               }
               else {
                  requestWriteSettingsPermission(SET_ALARM, trackIndex);
               }
            }
         }
         break;

         case TYPE_SHARE: {
            if (canShare) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     String nowPlayingText = buildNowPlayingText(item);
                     // The empty-text check is a fallback that uses the app display name for the
                     // theme color.
                     if (nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.listening_to,
                                                   AppColors.getDisplayName(this,
                                                                            themeColor));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (intent != null) {
                  startActivity(intent);
               }
            }
         }
         break;

         case TYPE_TRACK_INFO: {
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  // The track is stored before the dialog is shown, because preparing the progress
                  // dialog reads it to start the lookup.
                  gettingTrackInfo = item;
                  showDialog(DIALOG_ABOUT_TRACK_PROGRESS);
               }
            }
         }
         break;

         default: {
            return super.onContextItemSelected(menuItem);
         }
      }
      return true;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      // Places the ad again once the base class reports a delayed load.
      ActivityLifecycleHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }
   @Override
   public void onResume() {
      super.onResume();
   }
   @Override
   public void onPause() {
      super.onPause();
      // The scroll position is saved on every pause, so onCreate and later adapter updates can
      // restore it.
      saveScrollPosition();
      configChanging = false;
   }
   @Override
   protected void onUserLeaveHint() {
   }
   @Override
   protected void onRestart() {
      // Only expandable playlists are refreshed on return, and ads resume first.
      super.onRestart();

      if (playlistExpandable) {
         ActivityLifecycleHelper.resumeAds();
         PlaylistStatus status = Podcast25913_PlaylistManager.readStatus(this);
         // EXPANDED triggers a new expand, and SAVED triggers a load that accepts a file up to one
         // day old; any other status does nothing.
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DateUtils.DAY_IN_MILLIS);
         }
      }
   }
   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem) {
      // Handled items return true; any item left unprocessed goes to the base class.
      boolean processed = true;
      switch (menuItem.getItemId()) {
         case R.id.preferences: {
            Intent intent = null;
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
         }
         break;

         case R.id.share: {
            String nowPlayingText = "";
            // The share text uses the player's title unless it is the no_track placeholder, then
            // appends the current item's URI after a space.
            if (audioService != null &&
                audioService.hasTrack()) {
               String title = audioService.getTitle();
               if (title != null &&
                   title.length() > 0 &&
                   !title.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, title);
               }

               AudioItem item = audioService.getCurrentItem();
               if (item != null) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += item.uri;
               }
            }
            else if (playlist != null &&
                     playlist.getCurrentIndex() != -1) {
               // Without a player track, the text is built from the playlist's current item.
               AudioItem item = playlist.getCurrentItem();
               nowPlayingText = buildNowPlayingText(item);
            }
            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to,
                                          AppColors.getDisplayName(this,
                                                                   themeColor));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
         }
         break;

         case R.id.goto_current_track: {
            // Opens the episode screen only when the player holds this playlist and it has a
            // current track; otherwise a toast says there is none.
            boolean started = false;
            if (playlist != null &&
                audioService != null) {
               boolean playerIsOurs = playlist.matches(audioService.getPlaylist());
               int trackIndex = playlist.getCurrentIndex();
               if (playerIsOurs &&
                   trackIndex != -1) {
                  Intent intent = new Intent(this, Podcast25913_Episode.class);
                  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  intent.putExtra("TRACK_INDEX", trackIndex);
                  Podcast25913_PlaylistManager.setCurrentPlaylist(playlist);
                  startActivity(intent);
                  started = true;
               }
            }
            if (!started) {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
         }
         break;

         case R.id.stop: {
            if (audioService != null) {
               Intent intent = new Intent(  audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
               startService(intent);
            }
         }
         break;

         case R.id.shuffle_mode_on:
         case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffle = menuItem.getItemId() == R.id.shuffle_mode_on
                                           ? Playlist.ShuffleMode.SHUFFLE
                                           : Playlist.ShuffleMode.SEQUENTIAL;
            processed = false;
         }
         break;

         case R.id.repeat_mode_off:
            // Menu repeat changes pass null text, so they show no toast; without a playlist the
            // item falls through to the base class.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            else {
               processed = false;
            }
         break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            else {
               processed = false;
            }
         break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            else {
               processed = false;
            }
         break;

         case R.id.refresh: {
            // The scroll position is saved before expanding, so the rebuilt list can return to the
            // same place.
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
         }
         break;

         default: {
            processed = false;
         }
         break;
      }
      return processed ||
             super.onOptionsItemSelected(menuItem);
   }
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // The share and refresh entries are removed or kept according to the flags, and a spinner
      // requested earlier is applied once the refresh item exists.
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.podcast_list_options_menu, menu);
      // Share is pinned to the toolbar with its own icon only when showShareAction is set.
      if (showShareAction) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // The item reference is kept only when refresh is needed; otherwise it is set to null so the
      // spinner helpers skip it.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (refreshInProgress) {
            showRefreshProgress();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, true);
   }
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // The goto entry is visible only when the player holds this playlist and the playlist has a
      // current track, matching the check its handler makes.
      MenuItem item = menu.findItem(R.id.goto_current_track);
      if (item != null) {
         boolean show = false;
         if (playlist != null &&
             audioService != null) {
            boolean playerIsOurs = playlist.matches(audioService.getPlaylist());
            int trackIndex = playlist.getCurrentIndex();
            if (playerIsOurs &&
                trackIndex != -1) {
               show = true;
            }
         }
         item.setVisible(show);
      }
      return super.onPrepareOptionsMenu(menu);
   }
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only the write-settings request is handled here; every result still reaches the base class
      // afterwards.
      switch (requestCode) {
         case REQUEST_WRITE_SETTINGS: {
            // Once write access is granted, a request that is still pending continues to the
            // storage permission step. Without the grant, or with either value at -1, nothing is
            // set.
            if (canWriteSettings()) {
               if (pendingRingtoneRequest != -1 &&
                   pendingRingtoneTrack != -1) {
                  setRingtoneWithPermission(pendingRingtoneRequest, pendingRingtoneTrack);
               }
            }
            else {
               // Without the grant the request is dropped, and the user has to choose the menu
               // entry again.
               pendingRingtoneRequest = -1;
               pendingRingtoneTrack = -1;
            }
         }
         break;

         default: {
         }
         break;
      }
      super.onActivityResult(requestCode, resultCode, data);
   }
   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String[] permissions,
                                          int[] grantResults) {
      // requestCode is the SET_* code passed to requestPermissions, and pendingRingtoneTrack holds
      // the track index. The pending values are cleared whatever the outcome, so a denied request
      // is never retried.
      switch (requestCode) {
         case SET_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
            }
         }
         break;

         case SET_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
         }
         break;

         case SET_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setRingtone(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
            }
         }
         break;

         default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         }
         break;
      }
      pendingRingtoneRequest = -1;
      pendingRingtoneTrack = -1;
   }

   @Override
   protected void setContentView() {
      // Every part of the screen, including the list, the player controls and the ad layout, comes
      // from this one layout.
      setContentView(R.layout.audio_main);
   }
}
