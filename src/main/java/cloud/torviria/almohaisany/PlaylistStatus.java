package cloud.torviria.almohaisany;

/**
 * Status of the {@link Podcast25913_PlaylistManager}, stored by name in its preferences and sent
 * in its broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet. */
    UNKNOWN,
    LOADING,
    /** Loaded, and not older than the maximum age. */
    FRESH,
    /** The saved playlist is older than the maximum age (or saved in the future). */
    STALE,
    /** There is no saved playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
