package cloud.torviria.almohaisany;

import android.content.Context;

/**
 * One record of the download cache: where the downloaded copy of a uri lives, what is happening
 * to it and the playback position stored for it.
 */
public class CacheItem {

    /**
     * Download and playback state of a cache record.
     */
    public enum CacheState {
        NONE(0),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * Returns the status text shown for this state; NONE has none and gives an empty string.
         */
        public String getLabel(Context context) {
            return labelResId != 0 ? context.getString(labelResId) : "";
        }
    }

    /** True while a downloaded copy of the uri is kept at localPath. */
    public boolean kept;

    /** Path of the downloaded copy, or of the file a download is writing; empty when unknown. */
    public String localPath = "";

    public CacheState state = CacheState.NONE;

    /** Stored playback position in milliseconds. */
    public int progress;

    /**
     * Returns a new record with no path, no state and no progress.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Returns a copy of this record.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.kept = kept;
        item.localPath = localPath;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
