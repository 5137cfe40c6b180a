package cloud.torviria.almohaisany;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the ICY headers an http file is served with: icy-br gives the bitrate and icy-name the
 * title shown under the track title. Without any ICY header the result is
 * {@link ShoutcastMetadata#empty()}. Only the headers are read; the body is not downloaded.
 */
public class HttpInfoTask extends TrackInfoTask<String> {
    public HttpInfoTask(OnTrackInfoReadyListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return ShoutcastMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            connection = openOk(new URL(uris[0]), "Icy-MetaData", "1");
            if (connection == null) {
                return ShoutcastMetadata.empty();
            }
            String bitrateHeader = connection.getHeaderField("icy-br");
            String name = connection.getHeaderField("icy-name");
            if (bitrateHeader == null && name == null) {
                return ShoutcastMetadata.empty();
            }
            int bitrate = parseLeadingInt(bitrateHeader);
            return new ShoutcastMetadata(0,
                                         1,
                                         0,
                                         0,
                                         0,
                                         bitrate > 0 ? bitrate : 0,
                                         name != null ? name.trim() : "");
        }
        catch (IOException e) {
            return ShoutcastMetadata.empty();
        }
        catch (RuntimeException e) {
            // e.g. an unparsable URI
            return ShoutcastMetadata.empty();
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the leading digits of a header value: "128" and "128,128" both give 128.
     * @return the number, or -1 when the value does not start with a digit
     */
    private static int parseLeadingInt(String value) {
        if (value == null) {
            return -1;
        }
        String text = value.trim();
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end))) {
            end++;
        }
        return end > 0 ? Integer.parseInt(text.substring(0, end)) : -1;
    }
}
