package cloud.torviria.almohaisany;

import cloud.torviria.almohaisany.CacheItem.CacheState;

/**
 * Read access to the download cache, as the playlist rows show it.
 */
public interface AudioCacheStatus {

    /**
     * Returns the cache state of the uri, NONE when the cache holds no record for it.
     */
    CacheState getStatus(String uri);

    /**
     * Returns the stored playback position of the uri in milliseconds, -1 when none is known.
     */
    int getProgress(String uri);
}
