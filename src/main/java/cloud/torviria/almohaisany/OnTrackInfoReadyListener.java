package cloud.torviria.almohaisany;

/**
 * Receives the result of a {@link TrackInfoTask} on the UI thread.
 */
public interface OnTrackInfoReadyListener {
    /**
     * @param metadata the metadata found, or {@link ShoutcastMetadata#empty()} when there is none
     */
    void onTrackInfoReady(ShoutcastMetadata metadata);
}
