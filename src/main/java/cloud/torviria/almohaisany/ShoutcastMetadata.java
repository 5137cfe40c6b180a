package cloud.torviria.almohaisany;

/**
 * Stream statistics shown in the track-info dialog. The fields follow the SHOUTcast "7.html"
 * line: current listeners, stream status, peak, max and unique listeners, bitrate (kbit/s) and
 * song title. A query that gives nothing usable returns the shared {@link #empty()} instance,
 * which callers recognise by identity.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Stream status: non-zero while the source is on the air. */
    public final int online;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** Bitrate in kbit/s. */
    public final int bitrate;
    private final String songTitle;

    public ShoutcastMetadata(int currentListeners,
                             int online,
                             int peakListeners,
                             int maxListeners,
                             int uniqueListeners,
                             int bitrate,
                             String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /**
     * The single instance meaning "no metadata".
     */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the song title, never null (empty when unknown)
     */
    public String getSongTitle() {
        return songTitle;
    }
}
