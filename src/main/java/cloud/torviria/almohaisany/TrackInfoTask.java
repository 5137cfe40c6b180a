package cloud.torviria.almohaisany;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Base of the track-info queries. doInBackground produces the metadata; onPostExecute hands it
 * to the listener on the UI thread. A cancelled task does not call the listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {
    private static final int TIMEOUT_MILLIS = 10000;

    private final OnTrackInfoReadyListener listener;

    protected TrackInfoTask(OnTrackInfoReadyListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (listener != null) {
            listener.onTrackInfoReady(metadata != null ? metadata : ShoutcastMetadata.empty());
        }
    }

    /**
     * Opens an HTTP request for url with one request header.
     * @return the connection once it answered 200 OK; null, disconnected, for a url that is not
     * HTTP or any other answer
     */
    static HttpURLConnection openOk(URL url, String header, String value) throws IOException {
        URLConnection urlConnection = url.openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection)urlConnection;
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setRequestProperty(header, value);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            return null;
        }
        return connection;
    }
}
