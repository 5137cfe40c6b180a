package cloud.torviria.almohaisany;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Queries a live stream's SHOUTcast statistics page: "7.html" on the stream's own host and port.
 * Its body is one line, "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE", where the song title may itself contain commas. Anything
 * unreadable gives {@link ShoutcastMetadata#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask<String> {
    /** 7.html is a single short line; more than this is not a stats page. */
    private static final int MAX_CHARS = 8192;

    public StreamInfoTask(OnTrackInfoReadyListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris) {
        if (uris == null || uris.length == 0 || uris[0] == null) {
            return ShoutcastMetadata.empty();
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(uris[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(),
                                   streamUrl.getHost(),
                                   streamUrl.getPort(),
                                   "/7.html");
            // SHOUTcast servers send the stats page only to browser user agents.
            connection = openOk(statsUrl, "User-Agent", "Mozilla/5.0");
            if (connection == null) {
                return ShoutcastMetadata.empty();
            }
            return parse(readText(connection.getInputStream()));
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
     * Parses a 7.html page. Tags are dropped; the first six comma-separated fields must be
     * numbers, the rest of the line is the song title.
     */
    static ShoutcastMetadata parse(String html) {
        if (html == null) {
            return ShoutcastMetadata.empty();
        }
        String text = html.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return ShoutcastMetadata.empty();
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return ShoutcastMetadata.empty();
        }
        // The title arrives HTML-escaped (&amp; and the like).
        String songTitle = Html.fromHtml(fields[6]).toString().trim();
        return new ShoutcastMetadata(values[0],
                                     values[1],
                                     values[2],
                                     values[3],
                                     values[4],
                                     values[5],
                                     songTitle);
    }

    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buffer = new char[1024];
            int count;
            while (!Thread.currentThread().isInterrupted() &&
                   text.length() < MAX_CHARS &&
                   (count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        }
        finally {
            reader.close();
        }
        return text.toString();
    }
}
