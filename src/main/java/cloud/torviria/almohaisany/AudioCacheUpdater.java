package cloud.torviria.almohaisany;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import cloud.torviria.almohaisany.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Records a finished download in a cache file other than the service's current one: action
 * SET_DOWNLOADED with EXTRA_AUDIO_CACHE_FILENAME, EXTRA_KEY (the uri) and EXTRA_PATH (the local
 * file). The cache registered under that name is updated, or else the file is read (a missing file
 * starts empty), and the file is written. Answers SAVED, CANCELLED (the file work was interrupted)
 * or ERROR with EXTRA_KEY, EXTRA_PATH, EXTRA_AUDIO_CACHE_FILENAME and the autoplay extras of the
 * request. It is started with startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "cloud.torviria.almohaisany.AudioCacheUpdater.";
    public static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = PREFIX + "broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Same value as AudioCacheService's private EXTRA_PATH. */
    static final String EXTRA_PATH = "cloud.torviria.almohaisany.extra.PATH";

    private LocalBroadcastManager broadcastManager;
    private int notificationId;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationId = NotificationIds.nextId();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(notificationId, AudioCacheSaver.createWorkNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()) ||
                filename == null || filename.length() == 0 ||
                key == null || key.length() == 0 ||
                path == null || path.length() == 0) {
            reply(BROADCAST_ERROR, intent);
            return;
        }
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                }
            }
            cache.setLocalPath(key, path);
            cache.setKept(key, true);
            cache.setStatus(key, CacheState.DOWNLOADED);
            cache.save(this, filename);
            reply(BROADCAST_SAVED, intent);
        } catch (InterruptedIOException e) {
            reply(BROADCAST_CANCELLED, intent);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply(BROADCAST_ERROR, intent);
        }
    }

    private void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_KEY, request.getStringExtra(AudioCacheService.EXTRA_KEY));
        intent.putExtra(EXTRA_PATH, request.getStringExtra(EXTRA_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
