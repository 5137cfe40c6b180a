package cloud.torviria.almohaisany;

import android.os.AsyncTask;

/**
 * Base of the track-info queries. doInBackground produces the metadata; onPostExecute hands it
 * to the listener on the UI thread. A cancelled task does not call the listener.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata> {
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
}
