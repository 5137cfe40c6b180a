package cloud.torviria.almohaisany;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: an episode, a stream or a bundled sound. It is Parcelable so
 * that it can travel in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. The names are the values of the track-types resource arrays. */
    public enum Type {
        /** A remote file, which can be downloaded and cached. */
        FILE,
        /** A live stream; it has no end and can't be downloaded. */
        LIVE_STREAM,
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on the device. */
        LOCAL_FILE,
        /** A podcast feed entry, which {@link Playlist.PlaylistExpander} expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Collects the fields of an {@link AudioItem}; fields left unset stay null (or 0, or FILE). */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public String author;
        public String album;
        public String date;
        public int duration;
        public Type type = Type.FILE;

        public AudioItem build() {
            return new AudioItem(this);
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String author;
    public final String album;
    /** The date as the feed gives it (an RFC 822 string); see {@link DateParser}. */
    public final String date;
    /** In seconds, 0 when unknown. */
    public final int duration;
    public final Type type;

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        album = builder.album;
        date = builder.date;
        duration = builder.duration;
        type = builder.type;
    }

    /**
     * @return An item with no uri, which matches no other item.
     */
    public static AudioItem empty() {
        return new Builder().build();
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    public boolean isCacheable() {
        return type == Type.FILE;
    }

    /** @return <code>true</code> for a file on the device. */
    public boolean isLocal() {
        return type == Type.LOCAL_FILE;
    }

    /** @return <code>true</code> for a file bundled in the app's assets, the same as {@link #isAsset()}. */
    public boolean isBundled() {
        return type == Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLiveStream() {
        return type == Type.LIVE_STREAM;
    }

    /**
     * @return <code>true</code> if other is the same track, that is has the same uri. An item
     * without a uri matches nothing.
     */
    public boolean matches(AudioItem other) {
        return (other != null) && (uri != null) && uri.equals(other.uri);
    }

    /**
     * @return <code>true</code> if both are null or equal.
     */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** Equal when every field is equal. */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(author, other.author)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(date, other.date)
                && (duration == other.duration)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(author);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString((type != null) ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.author = in.readString();
            builder.album = in.readString();
            builder.date = in.readString();
            builder.duration = in.readInt();
            String type = in.readString();
            builder.type = (type != null) ? Type.valueOf(type) : null;
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
