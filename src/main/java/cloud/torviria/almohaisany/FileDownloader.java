/*
 * Intents enter through onStartCommand on the main thread, where a cancel only records its time in
 * cancelTimes before being queued like any other intent. onHandleIntent then takes the queued
 * intents one at a time on a single worker thread in arrival order: a cancel clears its recorded
 * time once no newer cancel has replaced it, and any other intent goes to download. download
 * checks the request, connects, streams into the part file while polling isCancelled and spacing
 * out progress, then renames. Every report is built by createBroadcast, so each one names the
 * request it belongs to.
 */
package cloud.torviria.almohaisany;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent, one after another: EXTRA_FROM_URI over HTTP(S) to EXTRA_TO_PATH.
 * The data goes to a ".part" file beside the target, which is renamed to the target once complete,
 * so the target never holds a partial download. Results are broadcast locally as DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME as the request gave them.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "cloud.torviria.almohaisany.FileDownloader.";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** Least time between two PROGRESS broadcasts of a download. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * A stalled connect or read throws SocketTimeoutException, an IOException, so download reports
     * it as ERROR.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    /**
     * The cancel check runs once per read, so a cancel stops the transfer at most one buffer of up
     * to 16 KiB later.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    /**
     * Latest cancel time per uri, written on the main thread and read on the worker thread. A
     * download whose request is not newer than the cancel is dropped or stopped.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent arrives, so every broadcast method can use it.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is handled here on the main thread, because onHandleIntent takes intents one at a
     * time and would see it only after the running download. The running download of the uri
     * notices the cancel at its next read; queued requests made before the cancel are dropped when
     * their turn comes.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null && uri.length() > 0) {
                // A cancel without a timestamp is stamped with the current time, so it covers
                // every request stamped up to now.
                long time = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());
                Long previous = cancelTimes.get(uri);
                // Only a later time replaces the stored one: stored 2000 with an incoming 1500
                // keeps 2000, so an older cancel cannot shrink what is covered.
                if (previous == null || previous < time) {
                    cancelTimes.put(uri, time);
                }
            }
        }
        // The cancel is still queued, so onHandleIntent can forget it once every request made
        // before it has been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The queued copy of a cancel arrives after every intent queued before it. It removes the
        // entry only if no later cancel raised it: stored 2000 and this cancel 2000 removes it,
        // stored 3000 stays for requests still behind. A cancel sent without a timestamp reads 0
        // here, while its stored time is the current time, so its entry stays.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (uri != null) {
                long time = intent.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
                Long latest = cancelTimes.get(uri);
                if (latest != null && latest <= time) {
                    cancelTimes.remove(uri);
                }
            }
            return;
        }
        download(intent);
    }

    /**
     * Request 1000 with cancel 1000 counts as cancelled, request 1001 does not. A request without
     * a timestamp reads 0, so any recorded cancel for its uri covers it.
     */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && requestTime <= cancelTime;
    }

    /**
     * Ends in CANCELLED, ERROR or DOWNLOADED; DOWNLOADING goes out only after the request passes
     * the checks and the existing-file shortcut.
     */
    private void download(Intent request) {
        final String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        final long requestTime = request.getLongExtra(AudioCacheService.EXTRA_TIMESTAMP, 0);
        final boolean overwrite = request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);

        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast(BROADCAST_ERROR, request, getString(R.string.error_unable_to_start_download));
            return;
        }
        if (isCancelled(fromUri, requestTime)) {
            broadcast(BROADCAST_CANCELLED, request, null);
            return;
        }

        final File target = new File(toPath);
        if (target.exists() && !overwrite) {
            // A complete earlier download; files are only ever renamed to the target when whole.
            broadcastDownloaded(request);
            return;
        }

        broadcast(BROADCAST_DOWNLOADING, request, null);

        final File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        boolean cancelled = false;
        boolean complete = false;
        try {
            // If the directory cannot be made, opening the part file below throws and the request
            // ends as ERROR.
            File dir = target.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }

            URLConnection urlConnection = new URL(fromUri).openConnection();
            // Schemes such as file give another URLConnection type and end as ERROR.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException(getString(R.string.download_error_not_http, fromUri));
            }
            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }

            // This call sends the request. Any status outside 200 to 299 is reported with its code
            // and reason; the return still runs finally, which disconnects.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                String message = connection.getResponseMessage();
                broadcast(BROADCAST_ERROR, request, getString(R.string.download_error_http, code,
                        message != null ? message : ""));
                return;
            }

            // "Audio/MPEG; charset=x" becomes "audio/mpeg" before the check.
            String mimeType = mediaType(connection.getContentType());
            if (isUnacceptable(mimeType, request.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                broadcast(BROADCAST_ERROR, request, getString(R.string.download_error_content_type, mimeType));
                return;
            }

            // getContentLength gives -1 when the size is unknown; that becomes 0, which skips the
            // completeness check and is sent as the total.
            long totalBytes = Math.max(connection.getContentLength(), 0);
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always send PROGRESS; after that at most one
            // goes out per 500 ms.
            long lastProgressTime = 0;

            in = connection.getInputStream();
            out = new FileOutputStream(partFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked before writing, so no data is written once the cancel is seen.
                if (isCancelled(fromUri, requestTime)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                long now = System.currentTimeMillis();
                if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgressTime = now;
                    broadcastProgress(request, progressBytes, totalBytes);
                }
            }
            // A cancel landing after the last read still counts, so a download cancelled at its
            // very end is not kept.
            if (!cancelled && isCancelled(fromUri, requestTime)) {
                cancelled = true;
            }
            // Closed before the rename so all data is written; clearing it stops finally from
            // closing it again.
            out.close();
            out = null;

            if (cancelled) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, request, null);
                return;
            }
            // With 1000 of 5000 bytes read, this throws and the part file is deleted before ERROR.
            if (totalBytes > 0 && progressBytes < totalBytes) {
                throw new IOException(getString(R.string.download_error_incomplete, progressBytes, totalBytes));
            }
            // The last PROGRESS always reports the whole file.
            broadcastProgress(request, progressBytes, totalBytes);

            // File.renameTo can fail when the target exists, so an overwrite removes the old copy
            // first.
            if (overwrite && target.exists()) {
                target.delete();
            }
            if (!partFile.renameTo(target)) {
                throw new IOException(getString(R.string.unable_to_save_file, toPath));
            }
            complete = true;
            broadcastDownloaded(request);
        } catch (IOException | RuntimeException e) {
            // The partial file goes before ERROR is told.
            closeQuietly(out);
            out = null;
            partFile.delete();
            // An exception without a message is reported by its simple class name, so ERROR never
            // carries an empty text.
            String message = e.getMessage();
            broadcast(BROADCAST_ERROR, request, message != null && message.length() > 0
                    ? message : e.getClass().getSimpleName());
        } finally {
            closeQuietly(out);
            closeQuietly(in);
            if (connection != null) {
                connection.disconnect();
            }
            // Also covers the early returns after an HTTP or content type error, and a cancel.
            if (!complete) {
                partFile.delete();
            }
        }
    }

    /** Returns the media type of a Content-Type value, lower case and without parameters. */
    private static String mediaType(String contentType) {
        // A missing header gives "", which isUnacceptable never refuses.
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        return contentType.trim().toLowerCase(Locale.US);
    }

    /**
     * Tests a media type against the refused ones. An entry "type/*" refuses every subtype.
     */
    private static boolean isUnacceptable(String mimeType, List<String> unacceptables) {
        // No list, or no known media type, accepts the download.
        if (unacceptables == null || mimeType.length() == 0) {
            return false;
        }
        for (String unacceptable : unacceptables) {
            if (unacceptable == null) {
                continue;
            }
            String refused = unacceptable.trim().toLowerCase(Locale.US);
            if (refused.equals(mimeType) ||
                    (refused.endsWith("/*") && mimeType.startsWith(refused.substring(0, refused.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more can be done
            }
        }
    }

    private Intent createBroadcast(String action, Intent request) {
        Intent intent = new Intent(action);
        // A receiver's IntentFilter matches this broadcast only if it lists CATEGORY_DEFAULT too.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copied as the request gave them, nulls included, so receivers can match each broadcast
        // to its request.
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void broadcast(String action, Intent request, String errorMessage) {
        Intent intent = createBroadcast(action, request);
        // Only ERROR calls pass a message; the other broadcasts carry no message extra.
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progressBytes);
        // A total of 0 means the size was not known.
        intent.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(Intent request) {
        Intent intent = createBroadcast(BROADCAST_DOWNLOADED, request);
        // The autoplay flag and intent are passed on unchanged, also from the shortcut for an
        // existing file, so the receiver decides whether playback starts.
        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) {
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
