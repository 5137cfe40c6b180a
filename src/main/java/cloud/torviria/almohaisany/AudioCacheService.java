/*
 * Keeps in-memory records of downloaded audio files, grouped into caches stored under names, and
 * hands the real work to other services: FileDownloader fetches files, AudioCacheLoader and
 * AudioCacheSaver read and write caches by name, and AudioCacheUpdater updates a cache that is not
 * the selected one. Requests arrive through the public methods or ACTION_* intents, and the
 * outcomes return as local broadcasts to four receivers, which update the records and send this
 * service's own broadcasts. The selected cache lives in currentCache and currentFile, while the
 * static caches map lets the helper services reach a cache by its name. Each started download
 * takes a foreground slot and is recorded in pendingDownloads. Each final broadcast for a pending
 * key gives the slot back, and when none are left the changes are saved and the notification is
 * removed. onCreate must register the receivers before any reply can be handled.
 */
package cloud.torviria.almohaisany;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import cloud.torviria.almohaisany.AudioCacheMap.DeleteListener;
import cloud.torviria.almohaisany.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients call the public methods through the binder that onBind returns, and started
 * clients send ACTION_* intents that onStartCommand handles. All state below is changed from
 * receivers and service callbacks, never from a worker thread.
 */
public class AudioCacheService extends Service implements AudioCacheStatus {
	/**
	 * Set in onCreate and used to update the download notification with progress.
	 */
	private NotificationManager notificationManager = null;

	/**
	 * Name of the selected cache. It stays empty until a name is chosen, and switchFile reads that
	 * empty state to merge the records made before any name was chosen.
	 */
	private String currentFile = "";

	/**
	 * Built once and reused, so every notification keeps the same title, channel and flags.
	 * Content text and progress set on it remain for the next build unless they are set again.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * The receivers are null until onCreate registers them and become null again in onDestroy,
	 * which keeps each of them from being registered twice.
	 */
	private AudioCacheUpdaterReceiver updaterReceiver = null;
	private FileDownloaderReceiver downloaderReceiver = null;

	private AudioCacheLoaderReceiver loaderReceiver = null;
	/**
	 * Name whose load is in progress. loadCache will not start a second load for the same name,
	 * and loader replies count only when they match this name.
	 */
	private String loadingFile;

	/**
	 * Name of a load to run once the running save ends. The saver receiver starts that load, and
	 * loadCache clears the name when it starts the load itself.
	 */
	private String pendingFile = "";

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name being saved. startSaver will not start a second save for it, and saver replies for any
	 * other name are ignored.
	 */
	private String savingFile;
	/**
	 * lastSaveTime, savingTime and lastChangeTime are all wall-clock milliseconds, which
	 * hasChanges compares.
	 */
	private long lastSaveTime;
	private long savingTime;
	private long lastChangeTime;
	/**
	 * Number of foreground slots taken by started downloads. Every release clamps it at zero.
	 */
	private int foregroundCount;

	/**
	 * Static so the saver and loader services can reach a cache by its name alone. The
	 * ConcurrentHashMap is created on the first registration.
	 */
	private static Map<String, AudioCacheMap> caches;
	/**
	 * Uris of downloads this service is waiting on. A null set means there are none, and every
	 * removal sets it back to null once it is empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Every broadcast this service sends and receives goes through this in-process
	 * LocalBroadcastManager.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Capacity given to every AudioCacheMap created here.
	 */
	static int getCacheCapacity() {
		return 1024;
	}

	/**
	 * Each call is matched by one decrement in the final-broadcast handlers. Because the
	 * notification id stays the same, startForeground replaces the shown notification instead of
	 * adding one.
	 */
	private void showForegroundNotification(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * With a live service instance the save happens directly, and only if something changed.
	 * Otherwise a start intent with ACTION_SAVE_CACHE and EXTRA_ONLY_IF_CHANGED is sent without a
	 * filename, so onStartCommand falls back to that instance's currentFile.
	 */
	static void saveCacheIfChanged(Context context, AudioCacheService service) {
		if ( service!= null ) {
			service.saveCurrentCache();
		} else {
			Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, context.getApplicationContext(),
					AudioCacheService.class);
			intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
			context.startService(intent);
		}
	}

	/**
	 * An empty name is ignored, because the map cannot take a null key. A null cache removes the
	 * entry for that name, and any other cache replaces the entry.
	 */
	public static void registerCache(String filename, AudioCacheMap cache){
		if ( TextUtils.isEmpty(filename) ) return;
		if (caches == null) {
			caches = new ConcurrentHashMap<>();
		}
		if (caches != null) {
			if (cache != null) {
				caches.put(filename, cache);
			} else {
				caches.remove(filename);
			}
		}
	}

	/**
	 * Writes a true flag under PREFS_KEY_NOTFOUND_PREFIX plus the name. mergeCache reads the same
	 * key and skips that name from then on. apply() writes asynchronously.
	 */
	private static void markNotFound(Context context, String filename){
		if ( TextUtils.isEmpty(filename) ) return;
		SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
		if ( prefs == null ) return;
		SharedPreferences.Editor editor = prefs.edit();
		if ( editor == null ) return;
		editor.putBoolean(AudioCacheService.PREFS_KEY_NOTFOUND_PREFIX + filename, true);
		editor.apply();
	}

	/**
	 * The saver gets only the name and reads the cache from the static map, so the cache has to be
	 * registered before the service starts. savingTime is taken before the start. For example,
	 * with a change at 100, a save starting at 200 and another change at 250, SAVED sets
	 * lastSaveTime to 200, and because 250 > 200 a change is still pending.
	 */
	private void startSaver(String filenameWithoutExtension, AudioCacheMap cache){
		if ( TextUtils.isEmpty(filenameWithoutExtension) || cache==null ) return;
		if ( filenameWithoutExtension.equals(savingFile) ) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		// file through static variable
		registerCache(filenameWithoutExtension, cache);
		intent.putExtra(EXTRA_FILENAME, filenameWithoutExtension);
		savingFile = filenameWithoutExtension;
		savingTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Passes on the result of a delete done by a cache map: DELETED on success, or an error whose
	 * message includes the path on failure.
	 */
	private DeleteListener deleteListener = new DeleteListener() {
		@Override
		public void onFileDeleted(final String uri, final String path, boolean result) {
			if ( result ) {
				broadcastDeleted(uri, path);
			} else {
				broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Created when the object is constructed, before onCreate, which replaces it only if it is
	 * null or the EMPTY map.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);

	/**
	 * If nothing is registered under the name, an empty cache is registered at once and a load is
	 * started, so lookups work before the loader replies. With merge set, the new or existing
	 * cache takes in the entries of the cache being left. In both cases the selected cache takes
	 * over this service's listeners.
	 */
	private void selectCache(String filename, boolean merge){
		AudioCacheMap cache = getCache(filename);
		if ( cache == null ) {
			// The old map is kept so its entries can be merged into the new empty placeholder.
			AudioCacheMap left = currentCache;
			currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
			if ( merge ) {
				currentCache.mergeFrom(left);
			}
			currentCache.statusListener = statusListener;
			// The placeholder is registered before the load starts, so getCache finds a cache
			// under this name while the load is running and again when LOADED arrives.
			registerCache(filename, currentCache);
			loadCache(filename);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = statusListener;
			// Only a different object is merged, so a cache is never merged into itself.
			if ( merge && (currentCache != null) && (cache != currentCache) ) {
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		currentFile = filename;
	}

	/**
	 * Returns null for an empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		if ( TextUtils.isEmpty(filename) ) return null;
		return caches != null ? caches.get(filename) : null;
	}

	/**
	 * Saves only when something changed after the last confirmed save. lastSaveTime moves, to the
	 * time that save started, only when the saver reports SAVED for savingFile, so a cancelled or
	 * failed save, or a change made while it ran, leaves the changes pending.
	 */
	private void saveCurrentCache() {
		if ( hasChanges() ) {
			startSaver(currentFile, currentCache);
		}
	}

	/**
	 * Sent by download when the file is already on disk, in place of starting a download.
	 */
	private void broadcastAlreadyInCache(String uri, String path){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	// the cache changed after it was last saved
	private boolean hasChanges(){
		// In a fresh instance both times are zero, so nothing counts as changed.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Every status change from a cache that holds this listener stamps lastChangeTime, so the next
	 * saveCurrentCache has something to write. The local broadcast goes out before the external
	 * listener is called.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChange(uri, status);
			if ( externalListener != null ) {
				// When it is set, it receives each status change after the local broadcast.
				externalListener.onStatusChanged(uri, status);
			}
		}
	};


	private StatusListener externalListener;

	/**
	 * Built with the application context on the channel that onCreate creates. It is ongoing,
	 * alerts only once and shows no timestamp.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if ( notificationBuilder == null ) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Unlike saveCurrentCache it does not check for changes, and it writes the current map under
	 * the given name. switchFile calls it before the selection moves, and ACTION_SAVE_CACHE calls
	 * it as well.
	 */
	private void saveCache(String filenameWithoutExtension) {
		startSaver(filenameWithoutExtension, currentCache);
	}

	/**
	 * Because this is a set, repeated DOWNLOADING broadcasts for the same uri add it only once.
	 */
	private void markPending(String uri) {
		if ( pendingDownloads == null ) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(uri);

	}

	@Override
	public int getProgress(final String uri) {
		// Returns -1 when there is no cache, as after onDestroy.
		return currentCache != null ? currentCache.getProgress(uri) : -1;
	}

	/**
	 * The progress and status setters below do nothing when currentCache is null.
	 */
	public void setProgress(final String uri, final int value) {
		if ( currentCache != null ) {
			currentCache.setProgress(uri, value);
		}
	}

	public void setProgressAndStatus(final String uri, final int value, final CacheState status) {
		if ( currentCache != null ) {
			currentCache.setProgressAndStatus(uri, value, status);
		}
	}

	public void setStatus(final String uri, final CacheState status) {
		if ( currentCache != null ) {
			currentCache.setStatus(uri, status);
		}
	}

	/**
	 * Handles FileDownloader broadcasts. thisFile is true when the broadcast names the selected
	 * cache; otherwise the broadcast counts only if the selected cache already knows the uri. The
	 * action checks are separate ifs, but only one of them can match.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean thisFile = filename != null && filename.equals(currentFile);
			if ("cloud.torviria.almohaisany.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0 && (thisFile || currentCache.isInCache(uri))) {
					final String path = intent.getStringExtra(EXTRA_TO_PATH);

					currentCache.setStatus(uri, CacheState.DOWNLOADING);

					// The uri becomes pending even for a download started from elsewhere, so its
					// final broadcast is handled as this service's download.
					markPending(uri);
					broadcastDownloading(uri, path);
				}
			}

			if ("cloud.torviria.almohaisany.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (!thisFile && !currentCache.isInCache(uri)) {
						// skip
					} else {
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The record is flagged kept and marked DOWNLOADED in the selected cache
						// whenever this branch runs, even if the broadcast names another cache.
						currentCache.setKept(uri, true);
						currentCache.setStatus(uri, CacheState.DOWNLOADED);

						// Autoplay fires only when the flag is set and the downloader passed on a
						// PendingIntent.
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							final PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayPendingIntent != null) {
								try {
									autoplayPendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the pending intent is no longer valid
								}
							}
						}

						// Computed before the uri is removed, because isPending would be false
						// afterwards.
						boolean decrementForegroundCount = thisFile || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(uri, path);
						// For example, after two downloads the count is 2. The first DOWNLOADED
						// leaves 1 and the service stays in the foreground. The second leaves 0,
						// which saves and removes the notification.
						if (decrementForegroundCount) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}

					// When the broadcast names another cache, AudioCacheUpdater records the file
					// there. It receives every original extra, autoplay included, plus the name,
					// key and path, and its reply reaches AudioCacheUpdaterReceiver.
					if (!thisFile) {
						// execute in another cache
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						if (    filename != null && !filename.isEmpty() &&
								uri != null && !uri.isEmpty() &&
								path != null && !path.isEmpty())
						{
							Intent updaterIntent = new Intent("cloud.torviria.almohaisany.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if ( intent != null ) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
							updaterIntent.putExtra(EXTRA_KEY, uri);
							updaterIntent.putExtra(EXTRA_PATH, path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}

			if ("cloud.torviria.almohaisany.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (!thisFile && !currentCache.isInCache(uri)) {
						// skip
					} else {
						final long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						final String path = intent.getStringExtra(EXTRA_TO_PATH);
						// The title is the part after the last '/', or after the last '\\' if
						// there is no '/'. For example, "/a/b/song.mp3" gives "song.mp3", and a
						// path with neither separator is used whole.
						String title = "";
						if (path != null) {
							int index = path.lastIndexOf('/');
							if (index < 0) {
								index = path.lastIndexOf('\\');
							}
							title = index >= 0 ? path.substring(index + 1) : path;
						}
						Notification notification = getNotificationBuilder()
								.setContentText(title)
								.setProgress((int) totalBytes, (int) progressBytes, false)
								.build();

						// Reuses the foreground notification id, so progress replaces that
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("cloud.torviria.almohaisany.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (!thisFile && !currentCache.isInCache(uri)) {
						// skip
					} else {
						// Unlike DOWNLOADED, the uri stays in pendingDownloads when this download
						// does not count as one of this service's own.
						currentCache.setStatus(uri, CacheState.CANCELLED);

						boolean decrementForegroundCount = thisFile || isPending(uri);
						if (decrementForegroundCount) {
							if (pendingDownloads != null)  {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("cloud.torviria.almohaisany.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra(EXTRA_FROM_URI);
				if (uri != null && uri.length() > 0) {
					if (!thisFile && !currentCache.isInCache(uri)) {
						// skip
					} else {
						// The status is set before the error broadcast, so receivers of the
						// broadcast see ERROR already stored.
						currentCache.setStatus(uri, CacheState.ERROR);

						final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A non-empty downloader message is forwarded in EXTRA_ERROR_MESSAGE with
						// the uri. Without one, a generic error with an empty EXTRA_FILE is sent.
						if ( message != null && message.length() > 0 ) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
							errorIntent.putExtra(EXTRA_FROM_URI, uri);
							broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}

						boolean decreaseForegroundCount = thisFile || isPending(uri);
						if ( decreaseForegroundCount ) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles saver replies for savingFile only, so a reply for an older name changes nothing.
	 * Only SAVED moves lastSaveTime. All three replies clear savingFile and then start any
	 * deferred load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("cloud.torviria.almohaisany.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ( filename != null && filename.equals(savingFile) ) {
					lastSaveTime = savingTime;
					broadcastSaved(filename);
					savingFile = "";
					if ( !TextUtils.isEmpty(pendingFile) ) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ("cloud.torviria.almohaisany.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ( filename != null && filename.equals(savingFile) ) {
					broadcastCancelled(filename);
					savingFile = "";
					if ( !TextUtils.isEmpty(pendingFile) ) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}

			if ( "cloud.torviria.almohaisany.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ( filename != null && filename.equals(savingFile) ) {
					broadcastError();
					savingFile = "";
					if ( !TextUtils.isEmpty(pendingFile) ) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED comes in two forms: with EXTRA_MERGE_AND_DELETE from mergeCache, and without it from
	 * loadCache. Error and missing-file replies for merges are handled separately from those for
	 * plain loads.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ( "cloud.torviria.almohaisany.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ( filename != null && filename.length() > 0 ) {
					boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
					if ( merge ) {
						// ignore merge when the cache is loaded for the current file
                        if ( filename.equals(currentFile) ) {
                            return;

                        }
						// The loaded cache is looked up under its own name. If none is registered
						// there, the merge reply is dropped.
						final AudioCacheMap cache = getCache(filename);
						if ( cache != null ) {
							if ( cache != null) {
								cache.deleteListener = deleteListener;
								cache.statusListener = statusListener;
								// The loaded cache takes in the current entries, becomes current
								// and is registered under currentFile. The old name is then
								// removed from the map.
								if ( cache != currentCache && currentCache != null ) {
									cache.mergeFrom(currentCache);
								}
								currentCache = cache;
								registerCache(currentFile, currentCache);
							}

							// delete file
							final File file = getFileStreamPath(filename);
							final String filePath = file.getAbsolutePath();
							if ( file.exists() ) {
								new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onFinished(boolean success) {
									}
								}).execute(filePath);
							}
							markNotFound(AudioCacheService.this, filename);
							if ( caches != null ) {
								caches.remove(filename);
							}
							// The merge counts as a change, so the next save writes the combined
							// cache.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}

					} else {
						// A plain load counts only for the selected name, so a reply for a name
						// that has since been left is dropped. If the map registered under the
						// name is a different object, selectCache merges the placeholder's entries
						// into it, which keeps records made during the load.
						if (filename.equals(currentFile)) {
							selectCache(filename, true);

							if (filename.equals(pendingFile)) {
								pendingFile = "";
							}
                        	lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}

					}
				}
			}
			if ( "cloud.torviria.almohaisany.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ( filename != null && filename.equals(loadingFile) ) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			}
			if ( "cloud.torviria.almohaisany.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// An error while merging is silent. Only an error for the plain load in progress
				// is reported.
				if ( !merge && filename != null && filename.equals(loadingFile) ) {
					broadcastError();
					loadingFile = "";
				}
			}
			if ( "cloud.torviria.almohaisany.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// A merge source that is missing is flagged so it is not tried again. A missing
				// file for a plain load is reported as an error.
				if ( merge ) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater replies. Each key gets a DOWNLOADED broadcast on SAVED, but a
	 * foreground slot is released only when the key was pending here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("cloud.torviria.almohaisany.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra(EXTRA_PATH);

					if ( intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						final PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayPendingIntent != null) {
							try {
								autoplayPendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the pending intent is no longer valid
							}
						}
					}

					boolean decrementForegroundCount;
					boolean thisFile = isPending(key);
					if ( thisFile ) {
						decrementForegroundCount = true;
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
					} else {
						decrementForegroundCount = false;
					}
					broadcastDownloaded(key, path);
					if ( decrementForegroundCount ) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else
			if ("cloud.torviria.almohaisany.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean thisFile = isPending(key);
					if ( thisFile ) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else
			if ("cloud.torviria.almohaisany.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					boolean thisFile = isPending(key);
					if ( thisFile ) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Skips an empty name and a name that is already loading. The loader is started with
	 * startService, unlike the saver, which is started as a foreground service.
	 */
	private void loadCache(final String filename) {
		if ( filename != null && filename.length() > 0 && !filename.equals(loadingFile) ) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			loadingFile = filename;
			startService(intent);

			if ( filename.equals(pendingFile) ) {
				pendingFile = "";
			}
		}
	}

	/**
	 * filename must be non-null. The merge is skipped for a name flagged as not found and for the
	 * current name. The outcome arrives as a merge-flagged loader reply.
	 */
	public void mergeCache(final String filename) {
		if ( filename.length() > 0 ) {
			boolean notFound = false;
			if ( filename.length() > 0 ) {
				SharedPreferences prefs = getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE);
				notFound = (prefs != null) && prefs.getBoolean(AudioCacheService.PREFS_KEY_NOTFOUND_PREFIX + filename, false);
			}
			if ( !(notFound || filename.equals(currentFile)) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}

	/**
	 * filenameWithoutExtension must be non-null. The same name does nothing. If a name was already
	 * chosen, its map is registered and saved under the old name, and the new name is selected
	 * without merging. If no name was chosen yet, records made so far are merged into the new
	 * selection.
	 */
	public void switchFile(final String filenameWithoutExtension) {
		if ( filenameWithoutExtension.length() > 0 ) {
			if ( currentCache != null ) {
				if (!filenameWithoutExtension.equals(currentFile)) {
					if ( currentFile != null && currentFile.length() > 0 ) {
						registerCache(currentFile, currentCache);
						saveCache(currentFile);
						selectCache(filenameWithoutExtension, false);
					} else {
						selectCache(filenameWithoutExtension, true);
					}
				}
			} else {
				// This branch runs only after onDestroy has cleared currentCache.
				selectCache(filenameWithoutExtension, false);
			}
		}
	}

	/**
	 * Null-safe: a null key or a missing set gives false.
	 */
	boolean isPending(String key) {
		return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
	}


	/**
	 * Only a QUEUED or DOWNLOADING record is cancelled. FileDownloader reports the outcome as a
	 * CANCELLED broadcast, which the downloader receiver handles.
	 */
	public void cancelDownload(String uri) {
		if ( currentCache != null && uri != null && uri.length() > 0) {
			CacheState status = currentCache.getStatus(uri);
			if (status == CacheState.QUEUED || status == CacheState.DOWNLOADING) {
				Intent intent = new Intent("cloud.torviria.almohaisany.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, uri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				startService(intent);
			}

		}
	}

	/**
	 * Requires a network connection and a record marked available. It returns true once that check
	 * passes, even if the path is empty. The delete result comes later as DELETED or as an error
	 * broadcast. If the file is already gone, the record is reset with no broadcast.
	 */
	public boolean deleteCache(final String uri) {
		if ( currentCache != null &&
				uri != null && uri.length() > 0 &&
				NetworkUtils.isOnline() )
		{
			if ( currentCache.isAvailable(uri) ) {
				final String filePath = currentCache.getLocalPath(uri);
				if ( filePath != null && filePath.length() > 0 ) {
					File file = new File(filePath);
					if ( file.exists() ) {
						// The record is updated in the cache the file belongs to, which stays
						// reachable after onDestroy clears currentCache.
						final AudioCacheMap cache = currentCache;
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onFinished(boolean success) {
								if ( success ) {
									cache.setKept(uri, false);
									cache.setStatus(uri, CacheState.READY);
									broadcastDeleted(uri, filePath);
								} else {
									broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filePath));
								}
							}
						});
						task.execute(filePath);
					} else {
						currentCache.setKept(uri, false);
						currentCache.setStatus(uri, CacheState.READY);
					}
				}
				return true;
			}
		}

		return false;
	}

	public CacheItem getItem(String uri) {
		// Returns CacheItem.empty() when there is no cache.
		return currentCache != null  ? currentCache.getItem(uri) : CacheItem.empty();
	}

	/**
	 * Gets status of an item in the cache
	 * @param uri the item's uri
	 * @return Returns cache status of the item.
	 */
	@Override
	public CacheState getStatus(String uri) {
		return currentCache != null  ? currentCache.getStatus(uri) : CacheState.NONE;
	}

	/**
	 * Tests if the uri is in the cache.
	 * @param uri the item's uri
	 * @return true if the uri is in the cache.
	 */
	public boolean isInCache(String uri) {
		return currentCache != null ? currentCache.isInCache(uri) : false;
	}

	/**
	 * Tests if the uri's file exists in the cache.
	 * @param uri the item's uri
	 * @return true if the uri's file is in the cache
	 */
	public boolean isAvailable(String uri) {
		return currentCache != null ? currentCache.isAvailable(uri) : false;
	}

	/**
	 * Returns the local path of the uri in the cache.
	 * @param uri the item's uri
	 * @return a path
	 */
	public String getLocalPath(String uri) {
		return currentCache != null ? currentCache.getLocalPath(uri) : "";
	}


	/**
	 * Looks up the key for a filename in the selected cache, or returns "" when there is no cache.
	 */
	public String getKey(String filename) {
		return currentCache != null ? currentCache.getKey(filename) : "";
	}

	/**
	 * Sets the Kept flag.
	 * @param filename filename
	 * @param kept whether Kept flag is true
	 */
	public void setKept(String filename, boolean kept) {
		if ( currentCache != null ) {
			currentCache.setKept(filename, kept);
		}
	}
	/**
	 * Returns the cache directory.
	 * @return a directory name, or an empty string when there is no cache
	 */
	public String getCacheDirectory() {
		return currentCache != null ? currentCache.getDirectory() : "";
	}

	/**
	 * Initiates downloading an item, unless it already exists in the cache.
	 * @param url the URL of the item
	 * @param autoplay autoplay flag passed on to the downloader
	 * @return false when the download cannot be started
	 */
	public boolean download(String url, boolean autoplay) {
		// Not forced, and without an autoplay PendingIntent.
		return download(url, false, autoplay, null);
	}

	/**
	 * A pending url returns true without a second download or slot. Unless force is set, a record
	 * marked available whose file exists is reported as already in the cache. Offline, it returns
	 * false without changing the status.
	 */
	public boolean download(String url, boolean force, boolean autoplay, PendingIntent autoplayPendingIntent ) {
		if ( isPending(url) ) return true;
		if ( currentCache != null && url != null && url.length() > 0 ) {
			if ( !force && currentCache.isAvailable(url) ) {
				String path = currentCache.getLocalPath(url);
				File file = new File(path);
				if ( file.exists() ) {
					currentCache.setStatus(url, CacheState.READY);
					broadcastAlreadyInCache(url, path);
					return true;
				}
			}

			if ( NetworkUtils.isOnline() ) {
				currentCache.setStatus(url, CacheState.QUEUED);

				// The directory is created and the local path stored before the intent is built,
				// so the path sent to the downloader is the one stored in the record.
				File dir = new File(currentCache.getDirectory());
				dir.mkdirs();
				currentCache.setLocalPath(url, currentCache.getDownloadPath(url));
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, url);
				intent.putExtra(EXTRA_TO_PATH, currentCache.getLocalPath(url));
				intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoplay);
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if ( autoplayPendingIntent != null ) {
					intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
				}
				intent.putExtra(EXTRA_OVERWRITE, false);

				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");

				intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptables);

				// Only a download that really starts takes a foreground slot, so a cache hit or an
				// offline device leaves no notification. Each DOWNLOADED, CANCELLED or ERROR for a
				// pending key gives one back.
				showForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				markPending(url);
				return true;
			}
		}
		return false;
	}

	/**
	 * Every broadcast this service sends adds CATEGORY_DEFAULT, and the receivers here require
	 * that category in their filters as well.
	 */
	final void  broadcastSaved(final String filename){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void  broadcastDownloading(final String uri, final String path){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void  broadcastDownloaded(final String uri, final String path){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}

	final void  broadcastDeleted(final String uri, final String path){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, path);
		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * The parameter holds the uri given to statusListener. The status is sent as the enum's
	 * name().
	 */
	final void  broadcastStatusChange(final String filename, final CacheState status){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void  broadcastCancelled(final String filename){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A generic error sends no message and an empty EXTRA_FILE.
	 */
	final void  broadcastError(){
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * Puts the uri in EXTRA_FILE, whereas the downloader-error path puts it in EXTRA_FROM_URI.
	 */
	final void  broadcastErrorMessage(final String uri, final String message) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, uri);
		broadcastManager.sendBroadcast(intent);
	}

	final void  broadcastLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
        return new AudioCacheBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The EMPTY map is replaced with a fresh one, since records must not be written into it.
		if ( currentCache == null || currentCache == AudioCacheMap.EMPTY ) {
			currentCache = new AudioCacheMap(getCacheCapacity(), deleteListener);
		}
		currentCache.statusListener = statusListener;

		if (downloaderReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.almohaisany.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if ( saverReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if ( saverReceiver != null ) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}

		if ( loaderReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if ( loaderReceiver != null ) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		if ( updaterReceiver == null ) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("cloud.torviria.almohaisany.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( updaterReceiver != null ) {
				broadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if ( downloaderReceiver != null ) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if ( saverReceiver != null ) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if ( loaderReceiver != null ) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if ( updaterReceiver != null ) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Receivers are already unregistered here, so saver replies to this last save are not
		// handled by this instance. Listeners are detached from the current cache and every cache
		// in the static map, so none of them calls back into the destroyed service.
		saveCurrentCache();
		if ( currentCache != null ) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		if ( caches != null ) {
			for ( AudioCacheMap cache : caches.values() ) {
				cache.statusListener = null;
				cache.deleteListener = null;
			}
		}
		// With currentCache null, the public getters return their default values until a file is
		// selected again.
		currentCache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if ( action.equals(ACTION_START) ) {
		} else
		if ( action.equals(ACTION_SAVE_CACHE) ) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			if ( !onlyIfChanged || hasChanges()) {
				saveCache(filename);
			}

		} else
		if ( action.equals(ACTION_LOAD_CACHE) ) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ( (filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
				filename = currentFile;
			}
			loadCache(filename);
		} else
		if ( action.equals(ACTION_SET_ITEM) ) {
		} else
		if ( action.equals(ACTION_DOWNLOAD) ) {
			final String uri = intent.getStringExtra(EXTRA_FROM_URI);
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent autoplayPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

			download(uri, overwrite, autoPlay, autoplayPendingIntent );
		} else
		if ( action.equals(ACTION_DELETE) ) {
			// The uri to delete comes in EXTRA_FROM_URI.
			final String filename = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCache(filename);
		}

		return Service.START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The private preferences file and key prefix for the not-found flags that markNotFound writes
	 * and mergeCache reads.
	 */
	public static final String PREFS_NAME = "AudioCacheService";
	public static final String PREFS_KEY_NOTFOUND_PREFIX = "notfound_";

	public static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	@SuppressWarnings("WeakerAccess")
	public static final String ACTION_START = "cloud.torviria.almohaisany.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "cloud.torviria.almohaisany.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "cloud.torviria.almohaisany.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "cloud.torviria.almohaisany.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "cloud.torviria.almohaisany.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "cloud.torviria.almohaisany.AudioCache.action.DELETE";


	/**
	 * Extra keys shared with the downloader, loader, saver and updater services.
	 */
	public static final String EXTRA_FILENAME = "cloud.torviria.almohaisany.extra.FILENAME";
	public static final String EXTRA_FROM_URI = "cloud.torviria.almohaisany.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "cloud.torviria.almohaisany.extra.TO_PATH";
	public static final String EXTRA_ONLY_IF_CHANGED = "cloud.torviria.almohaisany.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_MERGE_AND_DELETE = "cloud.torviria.almohaisany.extra.MERGE_AND_DELETE";
	public static final String EXTRA_ACCEPT_HEADER = "cloud.torviria.almohaisany.extra.ACCEPT_HEADER";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "cloud.torviria.almohaisany.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "cloud.torviria.almohaisany.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES = "cloud.torviria.almohaisany.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "cloud.torviria.almohaisany.extra.TOTAL_BYTES";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "cloud.torviria.almohaisany.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "cloud.torviria.almohaisany.extra.OVERWRITE";
	public static final String EXTRA_TIMESTAMP = "cloud.torviria.almohaisany.extra.TIMESTAMP";
	public static final String EXTRA_AUTOPLAY = "cloud.torviria.almohaisany.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "cloud.torviria.almohaisany.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_KEY = "cloud.torviria.almohaisany.extra.KEY";
	/**
	 * Path extra sent to the updater and read back from its replies.
	 */
	private static final String EXTRA_PATH = "cloud.torviria.almohaisany.extra.PATH";
	public static final String EXTRA_STATUS = "cloud.torviria.almohaisany.extra.STATUS";
	public static final String EXTRA_FILE = "cloud.torviria.almohaisany.extra.FILE";


	/**
	 * Actions of the local broadcasts this service sends to its clients.
	 */
	public static final String ACTION_BROADCAST_SAVED = "cloud.torviria.almohaisany.AudioCache.broadcast.SAVED";
	public static final String ACTION_BROADCAST_DOWNLOADED = "cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_DOWNLOADING = "cloud.torviria.almohaisany.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_CANCELLED = "cloud.torviria.almohaisany.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR = "cloud.torviria.almohaisany.AudioCache.broadcast.ERROR";
	public static final String ACTION_BROADCAST_DELETED = "cloud.torviria.almohaisany.AudioCache.broadcast.DELETED";
	public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "cloud.torviria.almohaisany.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_BROADCAST_LOADED = "cloud.torviria.almohaisany.AudioCache.broadcast.LOADED";
	public static final String ACTION_BROADCAST_STATUS_CHANGE = "cloud.torviria.almohaisany.AudioCache.broadcast.STATUS_CHANGE";



}
