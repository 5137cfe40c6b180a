package cloud.torviria.almohaisany;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import cloud.torviria.almohaisany.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records, keyed by uri and kept in the order they were added. Every change of a
 * record is reported to the statusListener with the record's state. Past its capacity the map
 * drops its oldest records (except those queued or downloading) and deletes their files,
 * reporting each deletion to the deleteListener. All methods may be called from any thread;
 * listeners are called outside the map's lock.
 */
public class AudioCacheMap {

    /**
     * Told about a file the map deleted on its own.
     */
    public interface DeleteListener {
        void onFileDeleted(String uri, String path, boolean result);
    }

    /** A map that stays empty: it ignores every change. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null, true);

    private static final int FILE_MAGIC = 0x41434D50;
    private static final int FILE_VERSION = 1;

    /** Serialises reading and writing of cache files within the process. */
    private static final Object fileLock = new Object();

    public StatusListener statusListener;
    public DeleteListener deleteListener;

    private final int capacity;
    private final boolean readOnly;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this(capacity, deleteListener, false);
    }

    private AudioCacheMap(int capacity, DeleteListener deleteListener, boolean readOnly) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        this.readOnly = readOnly;
    }

    /** A record dropped for capacity, whose file is still to be deleted. */
    private static final class Evicted {
        final String uri;
        final String path;

        Evicted(String uri, String path) {
            this.uri = uri;
            this.path = path;
        }
    }

    public synchronized boolean isInCache(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * Returns true when a downloaded copy of the uri is kept. The file itself is not checked.
     */
    public synchronized boolean isAvailable(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.kept && item.localPath != null && item.localPath.length() > 0;
    }

    /**
     * Returns a copy of the record of the uri, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheState getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.state : CacheState.NONE;
    }

    /**
     * Returns the stored playback position in milliseconds, -1 when the uri has no record.
     */
    public synchronized int getProgress(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.progress : -1;
    }

    /**
     * Returns the local path recorded for the uri. A key that is itself the local path of a
     * record maps to that path. Anything else gives an empty string.
     */
    public synchronized String getLocalPath(String uri) {
        if (uri == null || uri.length() == 0) {
            return "";
        }
        CacheItem item = items.get(uri);
        if (item != null) {
            return item.localPath != null ? item.localPath : "";
        }
        for (CacheItem other : items.values()) {
            if (uri.equals(other.localPath)) {
                return uri;
            }
        }
        return "";
    }

    /**
     * Returns the uri a record is kept under, looked up by the uri itself or by its local path;
     * an empty string when there is no such record.
     */
    public synchronized String getKey(String filename) {
        if (filename == null || filename.length() == 0) {
            return "";
        }
        if (items.containsKey(filename)) {
            return filename;
        }
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (filename.equals(entry.getValue().localPath)) {
                return entry.getKey();
            }
        }
        return "";
    }

    public void setStatus(String uri, CacheState status) {
        if (status == null) {
            return;
        }
        update(uri, status, null, null, null);
    }

    public void setProgress(String uri, int value) {
        update(uri, null, value, null, null);
    }

    public void setProgressAndStatus(String uri, int value, CacheState status) {
        update(uri, status, value, null, null);
    }

    public void setLocalPath(String uri, String path) {
        update(uri, null, null, null, path != null ? path : "");
    }

    /**
     * Sets the Kept flag. Clearing it for a uri without a record adds none.
     */
    public void setKept(String uri, boolean kept) {
        if (!kept && !isInCache(uri)) {
            return;
        }
        update(uri, null, null, kept, null);
    }

    /**
     * Takes in copies of all records of another map. Where both hold a uri, the other map's
     * record wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        LinkedHashMap<String, CacheItem> others = other.snapshot();
        List<Evicted> evicted;
        synchronized (this) {
            if (readOnly) {
                return;
            }
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                items.put(entry.getKey(), entry.getValue());
            }
            evicted = trim(null);
        }
        deleteFiles(evicted);
    }

    /**
     * Returns the download folder: the app's podcasts folder on external storage.
     */
    public String getDirectory() {
        Context context = PodcastApplication.getContext();
        File dir = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
        if (dir == null) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        }
        return dir.getAbsolutePath();
    }

    /**
     * Returns the file in the download folder a download of the url goes to. The name is the
     * url's last path segment with a hash of the whole url before its extension, so different
     * urls ending alike do not share a file; "http://host/ep1.wav" gives "ep1-&lt;hash&gt;.wav".
     */
    public String getDownloadPath(String url) {
        String name = null;
        if (url != null) {
            name = Uri.parse(url).getLastPathSegment();
        }
        if (name == null || name.length() == 0) {
            name = "download";
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        String hash = Integer.toHexString(url != null ? url.hashCode() : 0);
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            name = name.substring(0, dot) + "-" + hash + name.substring(dot);
        } else {
            name = name + "-" + hash;
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * Reads a cache file from the app's files. Records that were downloading when the file was
     * written come back as QUEUED, since no download of theirs is running any more.
     * @throws java.io.FileNotFoundException when the file does not exist
     * @throws IOException when it cannot be read or is no cache file
     */
    public static AudioCacheMap load(Context context, String filename, int capacity) throws IOException {
        File file = context.getFileStreamPath(filename);
        synchronized (fileLock) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                if (in.readInt() != FILE_MAGIC || in.readInt() != FILE_VERSION) {
                    throw new IOException("Not a cache file: " + filename);
                }
                int count = in.readInt();
                if (count < 0) {
                    throw new IOException("Bad record count in " + filename);
                }
                AudioCacheMap map = new AudioCacheMap(capacity, null);
                for (int i = 0; i < count; i++) {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.localPath = in.readUTF();
                    item.state = stateOf(in.readUTF());
                    item.progress = in.readInt();
                    item.kept = in.readBoolean();
                    if (item.state == CacheState.DOWNLOADING) {
                        item.state = CacheState.QUEUED;
                    }
                    map.items.put(uri, item);
                }
                return map;
            } finally {
                in.close();
            }
        }
    }

    /**
     * Writes the records to a cache file in the app's files. The data goes to a temporary file
     * first, which then replaces the old file, so a failed write leaves the old file whole.
     */
    public void save(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = context.getFileStreamPath(filename + ".tmp");
        synchronized (fileLock) {
            // Taken under the lock, so of two saves the later snapshot is written last.
            LinkedHashMap<String, CacheItem> records = snapshot();
            FileOutputStream stream = new FileOutputStream(temp);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
            try {
                out.writeInt(FILE_MAGIC);
                out.writeInt(FILE_VERSION);
                out.writeInt(records.size());
                for (Map.Entry<String, CacheItem> entry : records.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.localPath != null ? item.localPath : "");
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                    out.writeBoolean(item.kept);
                }
                out.flush();
                stream.getFD().sync();
            } finally {
                out.close();
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Unable to write " + file.getAbsolutePath());
            }
        }
    }

    private static CacheState stateOf(String name) {
        try {
            return CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheState.NONE;
        }
    }

    private synchronized LinkedHashMap<String, CacheItem> snapshot() {
        LinkedHashMap<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /**
     * Applies the given changes (null means unchanged) to the record of the uri, adding the
     * record if needed, and reports the change.
     */
    private void update(String uri, CacheState status, Integer progress, Boolean kept, String path) {
        if (uri == null || uri.length() == 0) {
            return;
        }
        boolean changed = false;
        CacheState state;
        List<Evicted> evicted = null;
        synchronized (this) {
            if (readOnly) {
                return;
            }
            CacheItem item = items.get(uri);
            if (item == null) {
                item = CacheItem.empty();
                items.put(uri, item);
                changed = true;
            }
            if (status != null && item.state != status) {
                item.state = status;
                changed = true;
            }
            if (progress != null && item.progress != progress) {
                item.progress = progress;
                changed = true;
            }
            if (kept != null && item.kept != kept) {
                item.kept = kept;
                changed = true;
            }
            if (path != null && !path.equals(item.localPath)) {
                item.localPath = path;
                changed = true;
            }
            state = item.state;
            if (items.size() > capacity) {
                evicted = trim(uri);
            }
        }
        if (changed) {
            StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, state);
            }
        }
        deleteFiles(evicted);
    }

    /**
     * Drops the oldest records until the map is within its capacity, keeping the record of the
     * given uri and records that are queued or downloading. Called with the lock held.
     */
    private List<Evicted> trim(String keepUri) {
        List<Evicted> evicted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (entry.getKey().equals(keepUri) ||
                    item.state == CacheState.QUEUED || item.state == CacheState.DOWNLOADING) {
                continue;
            }
            iterator.remove();
            evicted.add(new Evicted(entry.getKey(), item.localPath));
        }
        return evicted;
    }

    /**
     * Deletes the files of dropped records and reports each file that existed.
     */
    private void deleteFiles(List<Evicted> evicted) {
        if (evicted == null) {
            return;
        }
        for (Evicted record : evicted) {
            if (record.path == null || record.path.length() == 0) {
                continue;
            }
            File file = new File(record.path);
            if (file.exists()) {
                boolean result = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(record.uri, record.path, result);
                }
            }
        }
    }
}
