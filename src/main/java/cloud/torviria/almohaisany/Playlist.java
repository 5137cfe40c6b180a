package cloud.torviria.almohaisany;

import android.content.Context;
import android.os.Looper;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A list of {@link AudioItem AudioItems} with a cursor on the current track. The list screen, the
 * episode screen and {@link AudioService} share one instance, so the cursor moved by one is seen
 * by the others. Playlists are made by a {@link PlaylistExpander} and saved and loaded by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    /** How the playlist was made. */
    public enum PlaylistType {
        /** From the app's track resource arrays. */
        MANUAL
    }

    /** Whether the cursor follows the list order or a shuffled order. */
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** What happens at the end of a track and at the end of the list. */
    public enum RepeatMode {
        /** Stop at the end of the list. */
        OFF,
        /** Play the same track again when it ends; next and previous still move. */
        ONE_TRACK,
        /** Wrap around at either end of the list. */
        ALL_TRACKS
    }

    /** Why {@link #advance(AdvanceReason)} is called. */
    public enum AdvanceReason {
        /** The user asked for the next track. */
        MANUAL,
        /** The current track played to its end. */
        TRACK_ENDED
    }

    public List<AudioItem> items = new ArrayList<>();
    /** For example "Podcast25913/podcast_playlist_0". */
    public String key;
    /** Identifies the playlist; the class name of the screen that shows its episodes. */
    public String playlistId;
    public String name;
    public String folder;
    public PlaylistType type = PlaylistType.MANUAL;
    /** The shuffle mode the playlist was made with. */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The shuffle mode in force, which {@link #advance} and {@link #previous} follow. */
    public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.IDLE;
    /** When the items were made, in milliseconds since the epoch. */
    public long timestamp;
    /** The player's state, as last copied from {@link AudioService}. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String description;
    public String category;
    public String author;
    public String language;
    /**
     * The part of the key before '/', such as "Podcast25913", which the episode screen looks for in
     * its class name. Without a key it is the playlistId.
     */
    public String classNameFragment;

    /** Index of the current track, -1 for none. */
    private int currentIndex = -1;
    /** The shuffled play order, made when first needed in SHUFFLE mode. */
    private List<Integer> shuffledOrder;

    private Playlist() {
    }

    /**
     * Makes the playlist that {@link PlaylistLoader#load} has read. The context is not needed for
     * that.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist from = loader.playlist;
        if (from == null) {
            throw new IllegalStateException("The loader has loaded no playlist");
        }
        items = new ArrayList<>(from.items);
        key = from.key;
        playlistId = from.playlistId;
        name = from.name;
        folder = from.folder;
        type = from.type;
        shuffleMode = from.shuffleMode;
        shuffle = from.shuffle;
        repeatMode = from.repeatMode;
        expandState = from.expandState;
        timestamp = from.timestamp;
        description = from.description;
        category = from.category;
        author = from.author;
        language = from.language;
        classNameFragment = from.classNameFragment;
    }

    /**
     * @return <code>true</code> when the track-types array holds a PODCAST entry, that is when
     * the playlist is expanded from a feed and can be refreshed.
     */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Podcast25913_track_types);
        return Arrays.asList(types).contains(AudioItem.Type.PODCAST.name());
    }

    /**
     * Playlists are shared by the screens and the service, so they may only be changed on the
     * main thread.
     *
     * @throws IllegalStateException When called on another thread.
     */
    public static void checkState() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists must be changed on the main thread");
        }
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    /** @return The item at index, or <code>null</code> if the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** @return The uri of the item at index, or <code>null</code> if the index is not valid. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /** @return The index of the first item with this uri, or -1. */
    public int indexOf(String uri) {
        int size = size();
        for (int i = 0; i < size; i++) {
            if (ObjectUtils.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** @return The current track, or <code>null</code> if there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return The index of the current track, or -1 if there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; an index that is not valid leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    /**
     * Makes index the current track if it is valid.
     *
     * @return <code>false</code>, and the cursor unchanged, if the index is not valid.
     */
    public boolean selectTrack(int index) {
        if (!isValidIndex(index)) {
            return false;
        }
        currentIndex = index;
        return true;
    }

    /** @return <code>true</code> if index is the current track. */
    public boolean isCurrent(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * @return <code>true</code> if other is the same playlist, that is has the same playlistId
     * (a playlist without an id matches only itself).
     */
    public boolean matches(Playlist other) {
        return (other == this) ||
                ((other != null) && (playlistId != null) && playlistId.equals(other.playlistId));
    }

    /**
     * Moves the cursor to the next track in the play order (the list order, or the shuffled order
     * in SHUFFLE mode). With ONE_TRACK, a track that ended is played again (the cursor stays);
     * a MANUAL advance moves on. At the end of the list the cursor wraps to the start with
     * ALL_TRACKS and otherwise stays on the last track. Without a current track it goes to the
     * first one.
     *
     * @return <code>true</code> if {@link #getCurrentIndex()} is now the track to play,
     * <code>false</code> if the end was reached (or the playlist is empty) and playback should
     * stop.
     */
    public boolean advance(AdvanceReason reason) {
        if ((reason == AdvanceReason.TRACK_ENDED) && (repeatMode == RepeatMode.ONE_TRACK) &&
                isValidIndex(currentIndex)) {
            return true;
        }
        return move(1);
    }

    /**
     * Moves the cursor to the previous track in the play order, whatever the repeat mode. At the
     * start of the list it wraps to the end with ALL_TRACKS and otherwise stays.
     *
     * @return <code>true</code> if the cursor moved, <code>false</code> if it stayed.
     */
    public boolean previous() {
        return move(-1);
    }

    /** Moves the cursor by step (1 or -1) in the play order. */
    private boolean move(int step) {
        int size = size();
        if (size == 0) {
            return false;
        }
        List<Integer> order = getPlayOrder();
        // Without a current track, indexOf gives -1: a step forward goes to position 0.
        int position = order.indexOf(currentIndex) + step;
        if ((position < 0) || (position >= size)) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            if (shuffle == ShuffleMode.SHUFFLE) {
                // Each round of a shuffled playlist gets a new order.
                shuffledOrder = null;
                order = getPlayOrder();
            }
            position = (step > 0) ? 0 : (size - 1);
        }
        currentIndex = order.get(position);
        return true;
    }

    /** @return The indexes of the items in the order they are played. */
    private List<Integer> getPlayOrder() {
        int size = size();
        if ((shuffle == ShuffleMode.SHUFFLE) && (shuffledOrder != null) &&
                (shuffledOrder.size() == size)) {
            return shuffledOrder;
        }
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        if (shuffle == ShuffleMode.SHUFFLE) {
            Collections.shuffle(order);
            shuffledOrder = order;
        }
        return order;
    }

    /** @return The part of key before '/', or playlistId when there is no key. */
    private static String getClassNameFragment(String key, String playlistId) {
        if (key == null) {
            return playlistId;
        }
        int slash = key.indexOf('/');
        return (slash >= 0) ? key.substring(0, slash) : key;
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files. The file also holds
     * the time it was saved, {@link #timestampMillis}.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            /** The file was read but holds no valid playlist. */
            FAILED
        }

        /** Set to CANCELLED by another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, or when the last save was made. */
        public long timestampMillis;

        /** The playlist to save, or the one loaded. */
        private Playlist playlist;

        /** A loader for {@link #load}. */
        public PlaylistLoader() {
        }

        /** A loader for {@link #save} of playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist from filename in the app's files. Afterwards the state is DONE, or
         * FAILED when the file holds no valid playlist, or CANCELLED.
         *
         * @throws java.io.FileNotFoundException When there is no such file.
         * @throws IOException When the file can't be read.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            String text;
            try {
                text = readFile(context, filename);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                timestampMillis = json.getLong("timestampMillis");
                playlist = fromJson(json.getJSONObject("playlist"));
                finish(LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from an enum name that is no longer known.
                finish(LoadState.FAILED);
            }
        }

        /**
         * Writes the playlist given to the constructor to filename in the app's files, with the
         * current time as {@link #timestampMillis}.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            long now = System.currentTimeMillis();
            String text;
            try {
                JSONObject json = new JSONObject();
                json.put("timestampMillis", now);
                json.put("playlist", toJson(playlist));
                text = json.toString();
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException("Playlist can't be written as JSON", e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            timestampMillis = now;
            finish(LoadState.DONE);
        }

        /** Sets the final state, unless the loader was cancelled meanwhile. */
        private void finish(LoadState finalState) {
            if (state != LoadState.CANCELLED) {
                state = finalState;
            }
        }

        private static String readFile(Context context, String filename) throws IOException {
            InputStream in = new FileInputStream(context.getFileStreamPath(filename));
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // put with a null value leaves the name out.
            json.put("key", playlist.key);
            json.put("playlistId", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("type", nameOf(playlist.type));
            json.put("shuffleMode", nameOf(playlist.shuffleMode));
            json.put("shuffle", nameOf(playlist.shuffle));
            json.put("repeatMode", nameOf(playlist.repeatMode));
            json.put("expandState", nameOf(playlist.expandState));
            json.put("timestamp", playlist.timestamp);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("language", playlist.language);
            JSONArray items = new JSONArray();
            int size = playlist.size();
            for (int i = 0; i < size; i++) {
                AudioItem item = playlist.items.get(i);
                JSONObject itemJson = new JSONObject();
                itemJson.put("uri", item.uri);
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("author", item.author);
                itemJson.put("album", item.album);
                itemJson.put("date", item.date);
                itemJson.put("duration", item.duration);
                itemJson.put("type", nameOf(item.type));
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.key = getString(json, "key");
            playlist.playlistId = getString(json, "playlistId");
            playlist.name = getString(json, "name");
            playlist.folder = getString(json, "folder");
            String type = getString(json, "type");
            playlist.type = (type != null) ? PlaylistType.valueOf(type) : null;
            String shuffleMode = getString(json, "shuffleMode");
            playlist.shuffleMode = (shuffleMode != null) ? ShuffleMode.valueOf(shuffleMode) : null;
            String shuffle = getString(json, "shuffle");
            playlist.shuffle = (shuffle != null) ? ShuffleMode.valueOf(shuffle) : null;
            String repeatMode = getString(json, "repeatMode");
            playlist.repeatMode = (repeatMode != null) ? RepeatMode.valueOf(repeatMode) : null;
            String expandState = getString(json, "expandState");
            playlist.expandState =
                    (expandState != null) ? PlaylistExpander.ExpandState.valueOf(expandState) : null;
            playlist.timestamp = json.getLong("timestamp");
            playlist.description = getString(json, "description");
            playlist.category = getString(json, "category");
            playlist.author = getString(json, "author");
            playlist.language = getString(json, "language");
            playlist.classNameFragment = getClassNameFragment(playlist.key, playlist.playlistId);
            JSONArray items = json.getJSONArray("items");
            int count = items.length();
            for (int i = 0; i < count; i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.uri = getString(itemJson, "uri");
                builder.title = getString(itemJson, "title");
                builder.description = getString(itemJson, "description");
                builder.author = getString(itemJson, "author");
                builder.album = getString(itemJson, "album");
                builder.date = getString(itemJson, "date");
                builder.duration = itemJson.getInt("duration");
                String itemType = getString(itemJson, "type");
                builder.type = (itemType != null) ? AudioItem.Type.valueOf(itemType) : null;
                playlist.items.add(builder.build());
            }
            return playlist;
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }

        /** @return The string, or <code>null</code> when the name is missing. */
        private static String getString(JSONObject json, String name) throws JSONException {
            return json.has(name) ? json.getString(name) : null;
        }
    }

    /**
     * Makes a playlist from the track resource arrays. A PODCAST entry is expanded into the
     * episodes of its RSS feed, fetched over HTTP; other entries become one item each. The callers
     * set the public fields, call {@link #addTracks}, then {@link #build}.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            IDLE,
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int TIMEOUT_MILLIS = 15000;

        public List<AudioItem> items;
        public String key;
        public String playlistId;
        public String name;
        public PlaylistType type = PlaylistType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        /** Set to CANCELLED by {@link #cancel()} from another thread. */
        public volatile ExpandState expandState = ExpandState.IDLE;
        /** Channel details; a feed fills those that are not set. */
        public String description;
        public String category;
        public String author;
        public String language;

        /** Set when a feed could not be fetched or parsed; {@link #build()} then gives null. */
        private boolean failed;

        /** The context is not needed to expand. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public synchronized void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /**
         * Adds an item for each entry of the arrays, which must be of the same length; types holds
         * {@link AudioItem.Type} names. A PODCAST entry's file is the feed URL, and the feed's
         * episodes are added instead of the entry. Stops early when cancelled or when a feed
         * fails.
         *
         * @return This expander.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            synchronized (this) {
                if (isCancelled()) {
                    return this;
                }
                expandState = ExpandState.RUNNING;
            }
            if (items == null) {
                items = new ArrayList<>();
            }
            if ((files.length != titles.length) || (files.length != descriptions.length) ||
                    (files.length != types.length)) {
                failed = true;
            }
            for (int i = 0; (i < files.length) && !failed && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                if (type == AudioItem.Type.PODCAST) {
                    failed = !addFeed(files[i]);
                } else {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    builder.type = type;
                    items.add(builder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            synchronized (this) {
                if (!isCancelled()) {
                    expandState = ExpandState.DONE;
                }
            }
            return this;
        }

        /**
         * @return The playlist, with no current track, or <code>null</code> if a feed could not be
         * fetched or parsed.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            if (items != null) {
                playlist.items.addAll(items);
            }
            playlist.key = key;
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.type = type;
            playlist.shuffleMode = shuffleMode;
            playlist.shuffle = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.expandState = expandState;
            playlist.timestamp = timestamp;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.classNameFragment = getClassNameFragment(key, playlistId);
            return playlist;
        }

        /** @return <code>false</code> if the feed could not be fetched or parsed. */
        private boolean addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                InputStream in = connection.getInputStream();
                try {
                    parseFeed(in);
                } finally {
                    in.close();
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                return false;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Adds an item for each &lt;item&gt; with an enclosure, and fills the channel details that
         * are not set. Depths: rss 1, channel 2, its children 3, an item's children 4.
         *
         * @throws XmlPullParserException When the document is not XML, or its root is not rss.
         */
        private void parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            String channelDescription = null;
            String channelCategory = null;
            String channelAuthor = null;
            String channelLanguage = null;
            AudioItem.Builder episode = null;
            int event = parser.getEventType();
            while ((event != XmlPullParser.END_DOCUMENT) && !isCancelled()) {
                String namespace = parser.getNamespace();
                String tag = parser.getName();
                boolean rss = "".equals(namespace);
                boolean itunes = ITUNES_NAMESPACE.equals(namespace);
                if (event == XmlPullParser.START_TAG) {
                    int depth = parser.getDepth();
                    if ((depth == 1) && !(rss && "rss".equals(tag))) {
                        throw new XmlPullParserException("Not an RSS feed: <" + tag + ">");
                    }
                    if (episode == null) {
                        if (rss && "item".equals(tag)) {
                            episode = new AudioItem.Builder();
                            episode.type = AudioItem.Type.FILE;
                        } else if (depth == 3) {
                            if (rss && "description".equals(tag)) {
                                channelDescription = parser.nextText();
                            } else if (rss && "category".equals(tag)) {
                                channelCategory = parser.nextText();
                            } else if (itunes && "category".equals(tag) && (channelCategory == null)) {
                                channelCategory = parser.getAttributeValue(null, "text");
                            } else if (itunes && "author".equals(tag)) {
                                channelAuthor = parser.nextText();
                            } else if (rss && "language".equals(tag)) {
                                channelLanguage = parser.nextText();
                            }
                        }
                    } else if (depth == 4) {
                        if (rss && "title".equals(tag)) {
                            episode.title = parser.nextText();
                        } else if (rss && "description".equals(tag)) {
                            episode.description = parser.nextText();
                        } else if (rss && "pubDate".equals(tag)) {
                            episode.date = parser.nextText().trim();
                        } else if (rss && "enclosure".equals(tag)) {
                            episode.uri = parser.getAttributeValue(null, "url");
                        } else if (itunes && "author".equals(tag)) {
                            episode.author = parser.nextText();
                        } else if (itunes && "duration".equals(tag)) {
                            episode.duration = parseDuration(parser.nextText());
                        }
                    }
                } else if ((event == XmlPullParser.END_TAG) && (episode != null) && rss &&
                        "item".equals(tag)) {
                    // An item without an enclosure has nothing to play.
                    if (episode.uri != null) {
                        items.add(episode.build());
                    }
                    episode = null;
                }
                event = parser.next();
            }
            description = isEmpty(description) ? channelDescription : description;
            category = isEmpty(category) ? channelCategory : category;
            author = isEmpty(author) ? channelAuthor : author;
            language = isEmpty(language) ? channelLanguage : language;
        }

        /**
         * @param text "hh:mm:ss", "mm:ss" or plain seconds.
         * @return The seconds, or 0 when the text is none of these.
         */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = (seconds * 60) + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        private static boolean isEmpty(String text) {
            return (text == null) || (text.length() == 0);
        }
    }
}
