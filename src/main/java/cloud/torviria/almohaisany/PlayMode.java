package cloud.torviria.almohaisany;

/**
 * How an episode that is not downloaded yet is played: streamed, or downloaded first. The names
 * are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
