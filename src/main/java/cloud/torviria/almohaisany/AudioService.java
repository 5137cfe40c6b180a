package cloud.torviria.almohaisany;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a {@link Playlist} with the framework MediaPlayer. Screens bind it through
 * {@link AudioCacheBinder}, hand it their playlist and send it PLAY, PAUSE, STOP, PREV and NEXT
 * intents; it reports back with local broadcasts. A downloaded copy in AudioCacheService's
 * current cache is played instead of the stream, and the status and position of each track are
 * recorded in that cache. While playing, the service runs in the foreground with a notification.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener,
                   MediaPlayer.OnCompletionListener,
                   MediaPlayer.OnErrorListener {

    /** State of the player; STATE_CHANGED carries its name. */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "cloud.torviria.almohaisany.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_STATE_CHANGED = "cloud.torviria.almohaisany.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "cloud.torviria.almohaisany.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "cloud.torviria.almohaisany.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "cloud.torviria.almohaisany.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "cloud.torviria.almohaisany.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "cloud.torviria.almohaisany.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "cloud.torviria.almohaisany.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "cloud.torviria.almohaisany.extra.SEEK_TO";
    private static final String EXTRA_TITLE = "cloud.torviria.almohaisany.extra.TITLE";
    private static final String EXTRA_PLAYLIST_ID = "cloud.torviria.almohaisany.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "cloud.torviria.almohaisany.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "cloud.torviria.almohaisany.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "cloud.torviria.almohaisany.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "cloud.torviria.almohaisany.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "cloud.torviria.almohaisany.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "cloud.torviria.almohaisany.extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.almohaisany.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_player";

    /** The running instance, for the playlist manager's static calls; null when none runs. */
    private static AudioService instance;

    /** Kind of screen that drives the player, set by the screens and sent with STATE_CHANGED. */
    public int playerType;

    /** Index in the playlist of the track in the player, or -1 when it holds none of its tracks. */
    public int trackIndex = -1;

    private Playlist playlist;
    private AudioItem currentItem;
    private String title;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean autoPlay = true;

    private MediaPlayer player;
    private boolean prepared;
    private boolean localFile;
    /** Position to go to once the player is prepared, in milliseconds. */
    private int pendingSeek;

    private AudioCacheService cacheService;
    /** True once the cache service was bound, so onDestroy unbinds it. */
    private boolean cacheBound;
    /** True while the cache binding has not answered yet. */
    private boolean cacheBinding;
    /** A play request waiting for the cache binding, so a downloaded copy is not missed. */
    private Runnable pendingPlay;

    private BroadcastReceiver playlistLoadReceiver;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private final int notificationId = NotificationIds.nextId();

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheBinding = false;
            if (binder instanceof AudioCacheBinder) {
                Object service = ((AudioCacheBinder<?>) binder).serviceReference.get();
                if (service instanceof AudioCacheService) {
                    cacheService = (AudioCacheService) service;
                }
            }
            runPendingPlay();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            }
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                handlePlay(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREV.equals(action)) {
                previous();
            } else if (ACTION_NEXT.equals(action)) {
                next();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        unregisterLoadReceiver();
        pendingPlay = null;
        closeTrack(getPosition());
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        stopForeground(true);
        if (cacheBound) {
            unbindService(cacheConnection);
        }
        cacheService = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist. The track in the player keeps playing; trackIndex becomes its index in
     * the new playlist, or -1 when the new playlist does not hold it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        if (newPlaylist == playlist) {
            return;
        }
        playlist = newPlaylist;
        trackIndex = -1;
        if ((playlist != null) && (currentItem != null)) {
            trackIndex = playlist.indexOf(currentItem.uri);
        }
    }

    /**
     * Called by the list when it shares the service's playlist. The service needs no mark for it:
     * a PLAY naming the PLAYLIST_ID it holds plays that playlist, whichever screen handed it over.
     */
    public void setReady(boolean ready) {
    }

    /**
     * Decides whether the end of a track goes on as the playlist's repeat mode says (true, the
     * default) or stops the player (false).
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Sets the repeat mode of the playlist, which the end of each track follows.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffle : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while a track is playing or being prepared. */
    public boolean isActive() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Preparing);
    }

    /** True when the player holds a prepared track, so position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the track in the player comes from the network. */
    public boolean isStreaming() {
        return (state != PlaybackState.Stopped) && !localFile;
    }

    /** True when the track in the player is a file on the device, such as a downloaded copy. */
    public boolean isPlayingLocalFile() {
        return (state != PlaybackState.Stopped) && localFile;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    /**
     * Returns the track in the player, or before any track was played the playlist's current
     * one; null when there is neither.
     */
    public AudioItem getCurrentItem() {
        if ((currentItem == null) && (playlist != null)) {
            return playlist.getCurrentItem();
        }
        return currentItem;
    }

    /**
     * Returns the title of the track in the player, the title sent with a PLAY whose playlist is
     * still loading, or the no_track text.
     */
    public String getTitle() {
        return ((title != null) && (title.length() > 0)) ? title : getString(R.string.no_track);
    }

    /** Returns the position in milliseconds, or -1 when the player holds no prepared track. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Returns the duration in milliseconds, or -1 when it is not known. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Moves the track in the player to the position (milliseconds), records it in the cache and
     * broadcasts POSITION_CHANGED. A track still being prepared starts there.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        } else if (player != null) {
            pendingSeek = position;
        }
        if (currentItem != null) {
            recordInCache(null, position);
            broadcastPosition(position);
        }
    }

    /**
     * Called by the playlist manager on its worker thread when it has loaded a playlist. A
     * running service that holds a matching playlist takes the loaded one.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        adoptPlaylist(loaded);
    }

    /**
     * Called by the playlist manager on its worker thread when it has expanded a playlist; as
     * {@link #onPlaylistLoaded}.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        adoptPlaylist(expanded);
    }

    private static void adoptPlaylist(final Playlist newPlaylist) {
        if (newPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (service.playlist != null) &&
                        newPlaylist.matches(service.playlist)) {
                    service.setPlaylist(newPlaylist);
                    if (service.trackIndex != -1) {
                        newPlaylist.setCurrentIndex(service.trackIndex);
                        newPlaylist.playbackState = service.state;
                    }
                }
            }
        });
    }

    /**
     * PLAY plays TRACK_INDEX (the playlist's current track without it) from SEEK_TO. When the
     * intent names a playlist (PLAYLIST_ID) that the service does not hold, the playlist is
     * loaded first through PLAYLIST_LOAD_INTENT.
     */
    private void handlePlay(Intent intent) {
        final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        boolean matching = (playlist != null) &&
                ((playlistId == null) || playlistId.equals(playlist.playlistId));
        if (!matching && (loadIntent != null) && (prefix != null)) {
            String loadingTitle = intent.getStringExtra(EXTRA_TITLE);
            if (loadingTitle != null) {
                setTitle(loadingTitle);
            }
            loadPlaylistAndPlay(loadIntent, prefix, index, seekTo);
        } else {
            unregisterLoadReceiver();
            play(index, seekTo);
        }
    }

    /**
     * Sends the manager's load intent and plays the track once the manager broadcasts
     * PLAYLIST_LOADED.
     */
    private void loadPlaylistAndPlay(PendingIntent loadIntent, String prefix, final int index,
                                     final int seekTo) {
        unregisterLoadReceiver();
        playlistLoadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                unregisterLoadReceiver();
                Playlist loaded = Podcast25913_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    setPlaylist(loaded);
                    play(index, seekTo);
                } else {
                    broadcastError(getString(R.string.error_no_playlist));
                }
            }
        };
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            unregisterLoadReceiver();
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    private void unregisterLoadReceiver() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    /**
     * Plays the track at index once the cache service is known: without it, the cache service is
     * bound first (with the intent the screens use) and the play waits for the connection.
     */
    private void play(final int index, final int seekTo) {
        if ((cacheService == null) && !cacheBinding) {
            Intent intent = new Intent(AudioCacheService.ACTION_START, null, getApplicationContext(),
                    AudioCacheService.class);
            cacheBound = true;
            cacheBinding = bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBinding) {
            pendingPlay = new Runnable() {
                @Override
                public void run() {
                    playTrack(index, seekTo);
                }
            };
            return;
        }
        playTrack(index, seekTo);
    }

    /**
     * Plays the track at index; -1 means the playlist's current track. A track paused in the
     * player resumes where it was, and one already playing goes on.
     */
    private void playTrack(int index, int seekTo) {
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        int newIndex = (index != -1) ? index : Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(newIndex);
        if (item == null) {
            broadcastError(getString(R.string.no_track));
            return;
        }
        playlist.setCurrentIndex(newIndex);
        if ((player != null) && (newIndex == trackIndex) && item.matches(currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (isActive()) {
                return;
            }
        }
        startTrack(newIndex, item, seekTo);
    }

    private void runPendingPlay() {
        Runnable runnable = pendingPlay;
        pendingPlay = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Opens the track in a new player: the downloaded copy when the cache has one, else the
     * item's own uri. Playback starts when the player is prepared.
     */
    private void startTrack(int index, AudioItem item, int seekTo) {
        closeTrack(getPosition());
        boolean trackChanged = (index != trackIndex) || !item.matches(currentItem);
        trackIndex = index;
        currentItem = item;
        setTitle((item.title != null) && (item.title.length() > 0) ? item.title : item.uri);
        if (trackChanged) {
            Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            broadcastManager.sendBroadcast(intent);
        }

        String source = item.uri;
        localFile = item.isLocal() || item.isAsset();
        if ((cacheService != null) && cacheService.isAvailable(item.uri)) {
            String path = cacheService.getLocalPath(item.uri);
            if (new File(path).exists()) {
                source = path;
                localFile = true;
            }
        }
        pendingSeek = Math.max(seekTo, 0);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // Assets are opened as the track-info task does: the playlist's folder, then the uri.
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(
                        ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                        descriptor.getLength());
                descriptor.close();
            } else {
                player.setDataSource(source);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource and prepareAsync throw IOException, IllegalArgumentException,
            // IllegalStateException or SecurityException for a source that cannot be opened.
            failPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        // A PAUSE during preparation leaves the prepared track paused.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * At the end of a track the playlist advances as its repeat mode says (ONE_TRACK plays the
     * track again, ALL_TRACKS wraps to the first, OFF stops after the last) and the player follows
     * from the next track's stored position. The finished track's stored position goes back to 0.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        closeTrack(0);
        if (autoPlay && (trackIndex != -1)) {
            alignCursor();
            if (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
                AudioItem item = playlist.getCurrentItem();
                startTrack(playlist.getCurrentIndex(), item, storedProgress(item));
                return;
            }
        }
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            failPlayback();
        }
        return true;
    }

    /** Drops the player after an error and broadcasts ERROR. */
    private void failPlayback() {
        closeTrack(-1);
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.failed_to_open_audio_file, currentItem.uri));
    }

    private void resume() {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing)) {
            int position = getPosition();
            recordInCache(CacheItem.CacheState.PAUSED, position);
            setState(PlaybackState.Paused);
            if (position >= 0) {
                broadcastPosition(position);
            }
        }
    }

    private void stop() {
        pendingPlay = null;
        unregisterLoadReceiver();
        if (state != PlaybackState.Stopped) {
            closeTrack(getPosition());
            setState(PlaybackState.Stopped);
        }
        stopSelf();
    }

    /** Returns the position stored in the cache for the item, 0 when there is none. */
    private int storedProgress(AudioItem item) {
        return (cacheService != null) ? Math.max(cacheService.getProgress(item.uri), 0) : 0;
    }

    /**
     * Plays the previous track of the playlist, as {@link Playlist#previous()} moves, from its
     * stored position.
     */
    private void previous() {
        if (playlist != null) {
            alignCursor();
            if (playlist.previous()) {
                play(playlist.getCurrentIndex(), storedProgress(playlist.getCurrentItem()));
            }
        }
    }

    /**
     * Plays the next track of the playlist, as {@link Playlist#advance} moves for MANUAL, from its
     * stored position.
     */
    private void next() {
        if (playlist != null) {
            alignCursor();
            if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), storedProgress(playlist.getCurrentItem()));
            }
        }
    }

    /** Puts the playlist's cursor on the track in the player, so moves start from there. */
    private void alignCursor() {
        if (trackIndex != -1) {
            playlist.setCurrentIndex(trackIndex);
        }
    }

    /**
     * Leaves the track in the player: one that was playing or paused is recorded as STOPPED at
     * the position (unless negative), then the player is released.
     */
    private void closeTrack(int position) {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)) {
            recordInCache(CacheItem.CacheState.STOPPED, position);
        }
        releasePlayer();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        pendingSeek = 0;
    }

    /**
     * Records the status (unless null) and the position (unless negative) of the track in the
     * player in the cache. A queued or downloading record keeps its status.
     */
    private void recordInCache(CacheItem.CacheState status, int position) {
        if ((cacheService == null) || (currentItem == null)) {
            return;
        }
        String uri = currentItem.uri;
        CacheItem.CacheState current = cacheService.getStatus(uri);
        if ((current == CacheItem.CacheState.QUEUED) || (current == CacheItem.CacheState.DOWNLOADING)) {
            status = null;
        }
        if ((status != null) && (position >= 0)) {
            cacheService.setProgressAndStatus(uri, position, status);
        } else if (status != null) {
            cacheService.setStatus(uri, status);
        } else if (position >= 0) {
            cacheService.setProgress(uri, position);
        }
    }

    /**
     * Sets the state, in the playlist too, and broadcasts STATE_CHANGED. Playing puts the service
     * in the foreground and records PLAYING or STREAMING in the cache; other states leave the
     * foreground.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            recordInCache(localFile ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING, -1);
            startForeground(notificationId, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void setTitle(String newTitle) {
        title = newTitle;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TITLE, getTitle());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, currentItem.uri);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /** The notification shown while playing: the track title; a tap opens the app. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getTitle())
                .setContentText(getString(localFile ? R.string.status_playing : R.string.status_streaming))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, notificationId, launchIntent, 0));
        }
        return builder.build();
    }
}
