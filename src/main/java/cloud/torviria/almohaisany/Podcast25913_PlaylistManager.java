/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts whose actions and extras are
 * the constants below. Each step writes a PlaylistStatus to a volatile field and also to a private
 * SharedPreferences file. Other components can therefore poll it through the static readStatus
 * helpers without a reference to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a successful LOAD must come first.
 * Cancellation arrives through onStartCommand on the main thread and flags the running loader or
 * expander.
 */
package cloud.torviria.almohaisany;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import cloud.torviria.almohaisany.Playlist.PlaylistExpander;
import cloud.torviria.almohaisany.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Utility class for managing asynchronous (on a background thread) operations on {@link Playlist Playlists},
 * such as loading, expanding and saving playlists.
 */
public class Podcast25913_PlaylistManager extends IntentService {

    /**
     * Preferences file holding only the last status under STATUS_KEY; the service writes it and
     * readStatus reads it from any Context.
     */
    private static final String SHARED_PREFERENCES_NAME = "cloud.torviria.almohaisany.Podcast25913.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_PREFIX = "cloud.torviria.almohaisany.Podcast25913.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions, so senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX_ = "cloud.torviria.almohaisany.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX_ + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX_ + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX_ + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX_ + "extra.TITLES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX_ + "extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX_ + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX_ + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX_ + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX_ + "extra.STATUS";

    /** Singleton instance of the Playlist loaded into memory by the {@link Podcast25913_PlaylistManager}. */
    private static Playlist currentPlaylist = null;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Status of the {@link Podcast25913_PlaylistManager}. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The {@link PlaylistLoader} that is currently running a background task. */
    private volatile PlaylistLoader loader;

    /** The {@link PlaylistExpander} that is currently running a background task. */
    private volatile PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared in the shown code, so once set
     * it makes every later LOAD or EXPAND handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    /** Does not start the {@link Podcast25913_PlaylistManager} service. */
    static Intent createLoadIntent(Context activity, String filename) {
        // Explicit intent aimed at this service; the 0L age extra added below overrides the
        // one-day default that onHandleIntent applies when the extra is absent.
        Intent intent = new Intent(ACTION_LOAD, null, activity,
                Podcast25913_PlaylistManager.class);
        intent.putExtra(Podcast25913_PlaylistManager.EXTRA_FILENAME, filename);
        // Don't check the age of the playlist by default, just load it no matter how old it is
        intent.putExtra(Podcast25913_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** Loads a {@link Playlist} from a file. */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Returns null when the load is cancelled, the loader ends FAILED, or the file is stale,
        // missing or unreadable. A cancelled or FAILED load sets no status, so it stays LOADING as
        // onHandleIntent left it.
        Playlist result = null;
        // Kept in the volatile field so onStartCommand and onDestroy on the main thread can mark
        // it CANCELLED while load() runs here.
        loader = new PlaylistLoader();
        if (loader != null) {
            try {
                final long millisecsBefore = System.currentTimeMillis();
                loader.load(this, filename);
                final boolean cancelled = loader.isCancelled();
                final boolean failed = (loader.state == PlaylistLoader.LoadState.FAILED);
                if (!cancelled && !failed) {
                    // The start time is taken before loading, so age = start -
                    // loader.timestampMillis. E.g. a limit of 3,600,000 with a timestamp two hours
                    // earlier gives 7,200,000 > limit, so the status becomes STALE and null is
                    // returned. A negative age (timestamp in the future) is also stale; a limit of
                    // 0 or less skips the check.
                    long ageMillis = millisecsBefore - loader.timestampMillis;
                    if (maxAgeMilliSecs <= 0) {
                        // Ignore the age.
                    } else if ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * @return The loaded Playlist if the PlaylistManager has loaded it into memory, otherwise <code>null</code>.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return <code>true</code> if the {@link Podcast25913_PlaylistManager} is loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last step the service recorded even after
        // the service has stopped.
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * @return <code>true</code> if the {@link Podcast25913_PlaylistManager} is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper c) {
        final PlaylistStatus status = readStatus(c);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    static PlaylistStatus readStatus(ContextWrapper c) {
        // Falls back to UNKNOWN when nothing is stored. A stored value must be a PlaylistStatus
        // constant name, as putStatus writes it, or valueOf throws IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                c.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(preferences
                        .getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public Podcast25913_PlaylistManager() {
        // Names the worker thread that IntentService creates.
        super("Podcast25913_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate because the service has no usable Context until it is created.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader field holds the saver made in savePlaylist, so it is not
        // touched; otherwise a PENDING or RUNNING load is flagged CANCELLED.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.state == PlaylistLoader.LoadState.PENDING) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            } else if (loader.state == PlaylistLoader.LoadState.RUNNING) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Only an expander that has not finished is cancelled.
        if ((expander != null) &&
                ((expander.expandState == PlaylistExpander.ExpandState.PENDING) ||
                        (expander.expandState == PlaylistExpander.ExpandState.RUNNING))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect at once instead of waiting behind the load or expand running on the worker
        // thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The super implementation queues the intent, CANCEL included, for onHandleIntent on the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Recorded before anything else, so readStatus reports LOADING for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(Podcast25913_PlaylistManager.EXTRA_FILENAME);
                long maxAgeMillisecs =
                        intent.getLongExtra(Podcast25913_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty filename skips loading and ends in ERROR_LOADING at the else
                // below.
                if ((filename != null) && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading because CANCEL can arrive from the main thread at any
                    // point during the load; any of the three flags turns the outcome into
                    // CANCELLED_LOADING.
                    if (cancelled ||
                            ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                // Send broadcast to notify that the Playlist has been loaded.
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored as current before the broadcast is sent, so a receiver
                                // that calls getCurrentPlaylist sees the new playlist.
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Send broadcast to notify that the current Playlist could not be loaded.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // status is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader ended FAILED.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist left by a previous LOAD or EXPAND; with none, the outer
                // else reports ERROR_EXPANDING with no id.
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.playlistId;
                    // Resource ids default to 0. Each must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an unknown id.
                    int filesResId =
                            intent.getIntExtra(Podcast25913_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(Podcast25913_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(Podcast25913_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(Podcast25913_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(Podcast25913_PlaylistManager.EXTRA_FILENAME);
                    // Saves only when the extra asks for it and the filename is not empty;
                    // savePlaylist also rejects a null filename.
                    boolean save = (!("".equals(filename)) &&
                            intent.getBooleanExtra(Podcast25913_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.playlistId);
                        expandedPlaylist = null;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the volatile field so onStartCommand and onDestroy can
                            // cancel it while addTracks and build run.
                            expander = new PlaylistExpander(playlist.playlistId, playlist.name);
                            if (expander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once so the metadata copy and the build
                                // all use one expander instance.
                                PlaylistExpander currentExpander = expander;
                                // Copied from the current playlist so the expanded one keeps its
                                // description, category, author and language.
                                currentExpander.description = playlist.description;
                                currentExpander.category = playlist.category;
                                currentExpander.author = playlist.author;
                                currentExpander.language = playlist.language;
                                expandedPlaylist = currentExpander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // A cancel that landed during addTracks or build wins: the result is dropped,
                    // the current playlist stays unchanged and no save happens.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            // Send broadcast to notify that the Playlist has been expanded.
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As for LOAD, the playlist is made current before the broadcast so
                            // receivers can read it.
                            setCurrentPlaylist(expandedPlaylist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or ERROR. The status moves
                        // from EXPANDED to SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename =
                        intent.getStringExtra(Podcast25913_PlaylistManager.EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Saves {@code playlist} to a file.
     *
     * @param playlist The Playlist to save.
     * @param filename The filename of the Playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
        // carrying the filename if present.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field with a PlaylistLoader built from the playlist; onDestroy
            // checks for SAVING so it does not flag this one.
            loader = new PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // SAVED is set only after save returns; an IOException is printed and reported
                    // as ERROR_SAVING.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Static, so the playlist outlives the service instance and is shared with any caller in the
     * process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the in-memory field that broadcasts read and persists the same value for readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences preferences =
                getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on this worker thread, so the stored status is in
                // place before the broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        // Send broadcast to notify that the current Playlist has been saved.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        // Send broadcast to notify the error.
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before each call, so receivers learn which step failed;
        // filename and id are added only when known.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
