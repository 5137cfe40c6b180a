package cloud.torviria.almohaisany;

import cloud.torviria.almohaisany.CacheItem.CacheState;

/**
 * Told about every change of a cache record, with the record's state after the change.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheState status);
}
