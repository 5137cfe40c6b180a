/*
 * Requests are handled one at a time on the IntentService worker thread. Each reads a file using
 * the capacity AudioCacheService gives, hands the finished map to AudioCacheService, and answers
 * by a local broadcast, so only receivers in this process hear it.
 */
package cloud.torviria.almohaisany;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's files and registers the records with
 * AudioCacheService.registerCache under that name. Answers LOADED, FILE_NOT_FOUND, CANCELLED (the
 * read was interrupted) or ERROR, each with EXTRA_FILENAME and the EXTRA_MERGE_AND_DELETE flag of
 * the request.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Receivers filter on these action names, which are built from the class's own prefix.
     */
    private static final String PREFIX = "cloud.torviria.almohaisany.AudioCacheLoader.";
    public static final String BROADCAST_LOADED = PREFIX + "broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = PREFIX + "broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Taken here, before any request is handled, because reply() relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no filename, so it gets no reply at all.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        boolean merge = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is answered with ERROR, and the name is echoed back as it came,
        // possibly null.
        if (filename == null || filename.length() == 0) {
            reply(BROADCAST_ERROR, filename, merge);
            return;
        }
        try {
            // The map is registered only once the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheMap cache = AudioCacheMap.load(this, filename, AudioCacheService.getCacheCapacity());
            AudioCacheService.registerCache(filename, cache);
            reply(BROADCAST_LOADED, filename, merge);
        } catch (FileNotFoundException e) {
            reply(BROADCAST_FILE_NOT_FOUND, filename, merge);
        } catch (InterruptedIOException e) {
            reply(BROADCAST_CANCELLED, filename, merge);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply(BROADCAST_ERROR, filename, merge);
        }
    }

    private void reply(String action, String filename, boolean merge) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, merge);
        broadcastManager.sendBroadcast(intent);
    }
}
