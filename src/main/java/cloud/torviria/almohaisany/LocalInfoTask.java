package cloud.torviria.almohaisany;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the bitrate of a bundled asset through MediaMetadataRetriever on the asset's file
 * descriptor, then closes the descriptor. No bitrate gives {@link ShoutcastMetadata#empty()}.
 */
public class LocalInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public LocalInfoTask(OnTrackInfoReadyListener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastMetadata doInBackground(AssetFileDescriptor... descriptors) {
        if (descriptors == null || descriptors.length == 0 || descriptors[0] == null) {
            return ShoutcastMetadata.empty();
        }
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(),
                                    descriptor.getStartOffset(),
                                    descriptor.getLength());
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitrate == null) {
                return ShoutcastMetadata.empty();
            }
            // The retriever reports bits per second; the dialog shows kbit/s.
            int kbps = (int)(Long.parseLong(bitrate.trim()) / 1000L);
            return new ShoutcastMetadata(0, 1, 0, 0, 0, kbps, "");
        }
        catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException/RuntimeException for unreadable media.
            return ShoutcastMetadata.empty();
        }
        finally {
            try {
                retriever.release();
            }
            catch (Exception e) {
                // nothing left to free
            }
            try {
                descriptor.close();
            }
            catch (IOException e) {
                // already closed
            }
        }
    }
}
