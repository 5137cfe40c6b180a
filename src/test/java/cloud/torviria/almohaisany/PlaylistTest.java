/*
 * Drives the podcast list screen and the playlist manager service through intents under
 * Robolectric, and checks what they broadcast, save and show. One receiver, registered in setUp,
 * records each manager broadcast as its short name plus any status extra. The tests wait on that
 * list through the host and compare it in order. The save, load and loadSavedAgo helpers all use
 * the same file name, so a test must save before it can load the file or re-date it. Cursor
 * movement, feed expansion and cancelling, date parsing and time formatting are checked directly
 * on the classes, without the manager.
 */
package cloud.torviria.almohaisany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import cloud.torviria.almohaisany.Playlist.AdvanceReason;
import cloud.torviria.almohaisany.Playlist.PlaylistExpander;
import cloud.torviria.almohaisany.Playlist.RepeatMode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.FeedHost;

/**
 * Episode list, Refresh and the playlist manager's intents, with the playlist's saving, loading,
 * feed expansion and cursor rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * File name passed with the SAVE and LOAD intents; the first test also checks that the list
     * itself writes this file into the app's private files directory.
     */
    private static final String FILE = "Podcast25913_playlist.json";
    /**
     * Prefix shared by the manager's actions and broadcasts: "action.SAVE" or
     * "broadcast.PLAYLIST_SAVED" is appended to it to get the full name.
     */
    private static final String ACTION = "cloud.torviria.almohaisany.Podcast25913.PlaylistManager.";
    /**
     * Prefix for every extra the manager reads or sends, such as FILENAME, MAX_AGE_MILLISECS and
     * STATUS.
     */
    private static final String EXTRA = "cloud.torviria.almohaisany.PlaylistManager.extra.";
    /**
     * Used as the playlist id of every expander built here; the first test shows that the playlist
     * the list expands from its feed carries the same id.
     */
    private static final String EPISODE_ID = "cloud.torviria.almohaisany.Podcast25913_Episode";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000. It is used as the list's maximum
     * age for a saved playlist.
     */
    private static final long DAY = 86400000L;

    private AppHost host;
    /** The manager's broadcasts as "NAME STATUS", in the order they came. */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh host per test; the receiver below is registered on its application, so
        // broadcasts from one test do not reach another test's list.
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast names are recorded; anything else the manager sends is
        // ignored, so the order assertions see just these.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(ACTION + "broadcast." + name);
        }
        // An intent that carries no categories still matches this filter, so adding DEFAULT does
        // not drop the manager's plain broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // Cuts off the ACTION + "broadcast." prefix: an ERROR broadcast whose STATUS is
                // ERROR_EXPANDING is recorded as "ERROR ERROR_EXPANDING", and a broadcast without
                // STATUS as just its name.
                broadcasts.add(intent.getAction().substring(ACTION.length() + "broadcast.".length())
                        + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void listWithoutASavedPlaylistExpandsTheFeedAndSavesIt() throws Exception {
        Activity list = host.launch();
        RecyclerView rows = list.findViewById(R.id.recycler);
        // With no saved file yet, the launch has to find nothing, expand the feed and then save
        // it, in that order. Waiting for SAVED means all three broadcasts have arrived.
        host.waitFor("the saved feed", () -> broadcasts.contains("PLAYLIST_SAVED"));

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                broadcasts);
        assertEquals(3, rows.getChildCount());
        // Row 2 is the third episode; texts collects the row's strings, and the title is the first
        // of them.
        assertEquals("Episode 3: Farewell", StartApp.texts(rows.getChildAt(2), new ArrayList<>()).get(0));
        Playlist feed = Podcast25913_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(EPISODE_ID, "A sample podcast served by the stand-in host.", "Education",
                "Sample Author", "en"), Arrays.asList(feed.playlistId, feed.description, feed.category,
                feed.author, feed.language));
        assertEquals("Episode 1: Welcome|The first sample episode.|Mon, 02 Nov 2026 08:00:00 +0000|Host One|"
                + FeedHost.BASE_URL + "episode1.wav|FILE", describe(feed.getItem(0)));
        // Durations as the feed gives them, one per episode; the episode screen later shows
        // duration 3 as "0:03".
        assertEquals(Arrays.asList(2, 3, 4), Arrays.asList(feed.getItem(0).duration, feed.getItem(1).duration,
                feed.getItem(2).duration));
        assertTrue(host.app.getFileStreamPath(FILE).isFile());
    }

    @Test
    public void listShowsAPlaylistSavedWithinADayWithoutExpanding() throws Exception {
        save(items("Saved episode"));
        // Drops the SAVED broadcast from the setup save, so the assertions below see only what the
        // launch itself sends.
        broadcasts.clear();

        Activity list = host.launch();
        RecyclerView rows = list.findViewById(R.id.recycler);
        host.waitFor("the loaded playlist saved again", () -> broadcasts.contains("PLAYLIST_SAVED"));

        // A playlist saved within the day is loaded and written back, with no PLAYLIST_EXPANDED in
        // between.
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
        assertEquals(1, rows.getChildCount());
        assertEquals("Saved episode", StartApp.texts(rows.getChildAt(0), new ArrayList<>()).get(0));
    }

    @Test
    public void managerSavesAndLoadsBackPlaylistsAtMostADayOld() throws Exception {
        // Nothing has been saved yet, so the load fails with NOT_FOUND, and the manager persists
        // that status as well.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", load(DAY));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        PlaylistExpander expander = new PlaylistExpander(EPISODE_ID, "Sample");
        expander.key = "Podcast25913/podcast_playlist_0";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.repeatMode = RepeatMode.ONE_TRACK;
        // Two tracks: the PODCAST entry expands into the feed's three episodes and the ASSET stays
        // one item, which is why the loaded playlist has 4 items.
        Playlist saved = expander.addTracks(new String[] {FeedHost.BASE_URL + "podcast.xml", "sound.mp3"},
                new String[] {"Feed", "Sound"}, new String[] {"The feed", "A sound"},
                new String[] {"PODCAST", "ASSET"}).build();
        saved.folder = "podcasts";
        save(saved);
        // Clears the in-memory playlist, so what getCurrentPlaylist returns after the load can
        // only have come from the file.
        Podcast25913_PlaylistManager.setCurrentPlaylist(null);
        // With a maximum age of 0 the file, saved moments before, still loads.
        assertEquals("PLAYLIST_LOADED", load(0));
        Playlist loaded = Podcast25913_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded != saved && loaded.size() == 4);
        // Round trip: every field the file is meant to keep, the items included, equals the saved
        // playlist's.
        assertEquals(fields(saved), fields(loaded));
        assertEquals(PlaylistStatus.FRESH, status());

        // A day and a minute old is over the one-day limit. Such a load reports STALE instead of
        // loading, and leaves STALE as the persisted status.
        assertEquals("PLAYLIST_NOT_LOADED STALE", loadSavedAgo(DAY + 60000));
        assertEquals(PlaylistStatus.STALE, status());
        // A timestamp an hour ahead of the clock also counts as STALE, so a negative age is never
        // taken as fresh.
        assertEquals("saved in the future", "PLAYLIST_NOT_LOADED STALE", loadSavedAgo(-3600000));
        assertEquals("PLAYLIST_LOADED", loadSavedAgo(DAY - 60000));

        // EXPAND hands the expanded playlist to the service that holds the same playlist.
        AudioService service = host.service(AudioService.class);
        // The service starts with a one-item playlist, so a size of 3 afterwards can only come
        // from the expansion.
        service.setPlaylist(items("Old"));
        Podcast25913_PlaylistManager.setCurrentPlaylist(new PlaylistExpander(EPISODE_ID, "Sample").build());
        broadcasts.clear();
        // The four resource ids name the app's own track arrays, which hold the same feed entry
        // the list expands.
        host.app.startService(new Intent(ACTION + "action.EXPAND", null, host.app, Podcast25913_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast25913_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast25913_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast25913_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast25913_track_types));
        // Waiting for EXPANDED alone is enough here; the service's playlist is read only after
        // that.
        host.waitFor("the expanded feed", () -> broadcasts.contains("PLAYLIST_EXPANDED"));
        assertEquals(3, service.getPlaylist().size());
    }

    @Test
    public void refreshShowsTheSpinnerUntilExpandedOrTheFeedFails() throws Exception {
        Activity list = host.launch();
        host.waitFor("the saved feed", () -> broadcasts.contains("PLAYLIST_SAVED"));
        broadcasts.clear();
        // Before any refresh the menu item has no action view.
        assertNull(spinner(list));

        assertTrue(shadowOf(list).clickMenuItem(R.id.refresh));
        // The refresh item's action view becomes a progress bar as soon as the click starts the
        // expansion.
        assertTrue(spinner(list) instanceof ProgressBar);
        host.waitFor("the expanded feed", () -> broadcasts.contains("PLAYLIST_EXPANDED"));
        // The spinner is removed on EXPANDED, before the following SAVE has finished.
        assertNull(spinner(list));
        host.waitFor("the saved feed", () -> broadcasts.contains("PLAYLIST_SAVED"));
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts);

        broadcasts.clear();
        shadowOf(list).clickMenuItem(R.id.refresh);
        // The list's EXPAND intent, its feed entry pointed at something that is no feed URL.
        Intent expand = shadowOf(host.app).getNextStartedService();
        // putExtra replaces the earlier FILES_RES_ID, so the same intent now expands an array that
        // holds no feed.
        host.app.startService(expand.putExtra(EXTRA + "FILES_RES_ID", R.array.activity_000_classes));
        assertTrue(spinner(list) instanceof ProgressBar);
        host.waitFor("the error", () -> !broadcasts.isEmpty());
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), broadcasts);
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertNull(spinner(list));
        // A failed refresh leaves the three rows already shown in place.
        assertEquals("the episodes stay", 3, ((RecyclerView) list.findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void feedsThatFailGiveNoPlaylistAndACancelStopsTheFeed() throws Exception {
        // A missing feed and a page that is not RSS both make build() return null, not an empty
        // playlist.
        assertNull("404", feed(new PlaylistExpander(EPISODE_ID, "Sample"), "missing.xml").build());
        assertNull("not RSS", feed(new PlaylistExpander(EPISODE_ID, "Sample"), "page.html").build());

        PlaylistExpander slow = new PlaylistExpander(EPISODE_ID, "Sample");
        // The delay query keeps the feed request running for about a second, which leaves time to
        // cancel the expansion while it is still RUNNING.
        Thread thread = new Thread(() -> feed(slow, "podcast.xml?delay=1000"));
        thread.start();
        host.waitFor("the running feed", () -> slow.expandState == PlaylistExpander.ExpandState.RUNNING);
        slow.cancel();
        // Waits at most 20 seconds for the worker thread, so a cancel that never lands cannot hang
        // the suite.
        thread.join(20000);
        assertTrue(slow.isCancelled());
        // A cancelled expansion still builds, but with fewer than the feed's three episodes.
        assertTrue(slow.build().size() < 3);
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = items("One", "Two", "Three");
        // A new playlist has no current track, and a manual advance moves it to index 0.
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals("no current track: the first", 0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // From the last track with repeat OFF, a track that ends does not advance, and the cursor
        // stays at 2.
        assertFalse(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals("OFF stays on the last", 2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals("ONE_TRACK plays it again", 2, playlist.getCurrentIndex());
        // Under ONE_TRACK, only an ended track repeats; a manual advance from the last index still
        // fails. previous then moves 2→1, and a manual advance moves 1→2.
        assertFalse(playlist.advance(AdvanceReason.MANUAL));
        assertTrue(playlist.previous());
        assertTrue(playlist.advance(AdvanceReason.MANUAL));
        assertEquals("ONE_TRACK's next moves on", 2, playlist.getCurrentIndex());

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: an ended track at 2 goes to 0, and previous at 0
        // goes to 2.
        assertTrue(playlist.advance(AdvanceReason.TRACK_ENDED));
        assertEquals("ALL_TRACKS wraps to the first", 0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals("and back to the last", 2, playlist.getCurrentIndex());
    }

    @Test
    public void feedDatesAreParsedAndTimesFormatted() {
        assertEquals(Instant.parse("2026-11-02T08:00:00Z").toEpochMilli(),
                DateParser.parse("Mon, 02 Nov 2026 08:00:00 +0000").getTime());
        // A date without weekday or seconds and with a GMT zone is accepted as well; text that is
        // not a date gives null.
        assertEquals(Instant.parse("2026-11-02T09:30:00Z").toEpochMilli(),
                DateParser.parse("2 Nov 2026 09:30 GMT").getTime());
        assertNull(DateParser.parse("next Monday"));
        // formatTime takes milliseconds and drops the remainder: 5999 is 5 s, so "0:05"; 754000 is
        // 754 s, so "12:34". formatDuration takes seconds: 3723 is 1 h 2 min 3 s.
        assertEquals(Arrays.asList("0:05", "12:34", "1:02:03"), Arrays.asList(TimeFormat.formatTime(5999),
                TimeFormat.formatTime(754000), TimeFormat.formatDuration(3723)));
    }

    /** The action view of the list's refresh item, as the current options menu shows it. */
    private static View spinner(Activity list) {
        // Asks the options menu the shadow currently holds, so a refresh item without an action
        // view gives null.
        return MenuItemCompat.getActionView(shadowOf(list).getOptionsMenu().findItem(R.id.refresh));
    }

    /** Saves the playlist with the manager's SAVE intent, as the list does. */
    private void save(Playlist playlist) throws Exception {
        // The manager saves whichever playlist is current, so it is set before the intent goes
        // out.
        Podcast25913_PlaylistManager.setCurrentPlaylist(playlist);
        host.app.startService(new Intent(ACTION + "action.SAVE", null, host.app,
                Podcast25913_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE));
        // broadcasts is not cleared here, so the caller must make sure no earlier PLAYLIST_SAVED
        // is still in the list; otherwise this wait would return at once.
        host.waitFor("the saved playlist", () -> broadcasts.contains("PLAYLIST_SAVED"));
    }

    /** Dates the saved file back by ageMillis, then loads it with the list's one-day limit. */
    private String loadSavedAgo(long ageMillis) throws Exception {
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Overwrites only the stored timestamp. For example, an age of -3600000 dates the file an
        // hour into the future.
        json.put("timestampMillis", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        return load(DAY);
    }

    /** Loads the saved file with the manager's LOAD intent, as the list does, and gives the result. */
    private String load(long maxAgeMillis) throws Exception {
        // Cleared first, so the first broadcast that arrives is this load's own result.
        broadcasts.clear();
        host.app.startService(Podcast25913_PlaylistManager.createLoadIntent(host.app, FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis));
        host.waitFor("the load's result", () -> !broadcasts.isEmpty());
        // Only the first broadcast is returned; a SAVE that follows a successful load is not part
        // of the result.
        return broadcasts.get(0);
    }

    private PlaylistStatus status() {
        // The status the manager stored most recently, read back from the app's storage.
        return Podcast25913_PlaylistManager.readStatus(host.app);
    }

    private static PlaylistExpander feed(PlaylistExpander expander, String path) {
        // One PODCAST track at the given path. The expander is returned so the caller can call
        // build() or cancel() on it.
        return expander.addTracks(new String[] {FeedHost.BASE_URL + path}, new String[] {"Feed"},
                new String[] {"The feed"}, new String[] {"PODCAST"});
    }

    /** A playlist of remote files with these titles, made without a feed. */
    private static Playlist items(String... titles) {
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Titles are numbered from 1: items("One", "Two", "Three") gets episode1.wav,
            // episode2.wav and episode3.wav. Each title also serves as the item's description.
            files[i] = FeedHost.BASE_URL + "episode" + (i + 1) + ".wav";
            types[i] = "FILE";
        }
        return new PlaylistExpander(EPISODE_ID, "Sample").addTracks(files, titles, titles, types).build();
    }

    private static String describe(AudioItem item) {
        // Joins the fields with "|" so a single string comparison checks them all; any of them
        // being null would break the join.
        return String.join("|", item.title, item.description, item.date, item.author, item.uri,
                item.type.name());
    }

    private static List<Object> fields(Playlist p) {
        // The fields a saved playlist has to keep, in a fixed order, so two playlists can be
        // compared with one list equality.
        return Arrays.asList(p.key, p.playlistId, p.name, p.folder, p.type, p.shuffleMode, p.shuffle,
                p.repeatMode, p.expandState, p.timestamp, p.description, p.category, p.author, p.language,
                p.classNameFragment, p.items);
    }
}
