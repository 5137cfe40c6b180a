/*
 * Drives playback through the list and episode screens that AppHost launches, then checks
 * AudioService, AudioCacheService and the MediaPlayer the service keeps in its private "player"
 * field. Each test gets a new host, list and both services from startList. Clicks and menu picks
 * are followed by an idle of the host or a wait on a condition, because playback starts
 * asynchronously. run advances the main looper's clock so the shadow player's position moves on,
 * and assertNear then allows for up to 99 ms of drift past the expected position. Track index i of
 * the list plays URL + (i + 1) + ".wav".
 */
package cloud.torviria.almohaisany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback: AudioService driven by the episode screen and the episode list as the app joins them,
 * with Robolectric's MediaPlayer playing the stand-in's audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Base of every episode address; index 0 is URL + "1.wav", index 2 is URL + "3.wav".
     */
    private static final String URL = "http://localhost:8765/episode";

    private AppHost host;
    private Podcast25913 list;
    private AudioService service;
    private AudioCacheService cache;

    @Before
    public void startList() throws Exception {
        // A new host per test, so every screen and service below comes from this test's launch.
        host = new AppHost();
        list = host.launchList();
        // The services are fetched after the list is launched, the order the setup keeps.
        service = host.service(AudioService.class);
        cache = host.service(AudioCacheService.class);
    }

    @Test
    public void playStreamsTheEpisodeAndTheScreenShowsPause() throws Exception {
        // Index 1 of the list, so the file played is URL + "2.wav".
        Podcast25913_Episode episode = host.open(list, 1);
        episode.findViewById(R.id.play).performClick();
        assertPlaying(1);
        assertEquals(State.STARTED, shadowOf(player()).getState());
        assertTrue(service.isStreaming());
        // The episode screen swaps its play button for pause while the service plays.
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, episode.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseResumeSeekRewindStopAndResumeAtTheStoredProgress() throws Exception {
        Podcast25913_Episode episode = host.open(list, 0);
        episode.findViewById(R.id.play).performClick();
        host.waitFor("playing", () -> service.isPlaying());
        // Kept so that resuming can be shown to reuse this same instance.
        MediaPlayer player = player();
        run(1000);
        episode.findViewById(R.id.pause).performClick();
        host.idle();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        // Pausing stores the position in the cache under the episode's address.
        int paused = cache.getProgress(URL + "1.wav");
        assertNear(1000, paused);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        run(500);
        // While paused the position does not move, so 500 ms later it still equals the stored
        // value exactly.
        assertEquals(paused, player.getCurrentPosition());

        episode.findViewById(R.id.play).performClick();
        host.idle();
        // Resume continues on the existing player rather than creating a new one.
        assertSame(player, player());
        assertEquals(State.STARTED, shadowOf(player).getState());
        assertNear(paused, player.getCurrentPosition());

        SeekBar bar = episode.findViewById(R.id.seekbar);
        touch(bar, 0.75f);
        int sought = bar.getProgress();
        // Three quarters of the way along gives about 2250 ms, so the episode is about 3000 ms
        // long.
        assertNear(2250, sought);
        assertNear(sought, player.getCurrentPosition());
        // A seek is written to the cache at once, with no drift allowed.
        assertEquals(sought, cache.getProgress(URL + "1.wav"));

        shadowOf(episode).clickMenuItem(R.id.rewind);
        host.idle();
        assertNear(0, player.getCurrentPosition());
        run(800);

        // Stop from the list's player bar releases the player and clears the service's field.
        list.findViewById(R.id.stop).performClick();
        host.idle();
        assertEquals(State.END, shadowOf(player).getState());
        assertNull(player());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(CacheItem.CacheState.STOPPED, cache.getStatus(URL + "1.wav"));
        int stopped = cache.getProgress(URL + "1.wav");
        // The stored value is the 800 ms played after the rewind, not the earlier seek position.
        assertNear(800, stopped);

        // After another episode, the first one opened again plays on from where it was left.
        host.open(list, 1).findViewById(R.id.play).performClick();
        assertPlaying(1);
        Podcast25913_Episode again = host.open(list, 0);
        again.findViewById(R.id.play).performClick();
        host.waitFor("playing", () -> service.isPlaying());
        // Episode 1 resumes near its stopped position even though episode 2 played in between.
        assertNear(stopped, player().getCurrentPosition());
    }

    @Test
    public void aDownloadedCopyIsPlayedFromTheLocalFile() throws Exception {
        // Another episode plays while this one downloads; its position is not taken for this one.
        click(R.id.play);
        assertPlaying(0);
        run(1000);
        String uri = URL + "3.wav";
        Podcast25913_Episode episode = host.open(list, 2);
        shadowOf(episode).clickMenuItem(R.id.download);
        // Waits until the cache reports the local copy, which happens while track 0 keeps playing.
        host.waitFor("the download", () -> cache.isAvailable(uri));
        host.open(list, 2).findViewById(R.id.play).performClick();
        // The index is checked too, since isPlaying alone is already true for track 0.
        host.waitFor("playing", () -> service.isPlaying() && service.trackIndex == 2);
        // Starts at 0 rather than at track 0's position of about 1000 ms.
        assertNear(0, player().getCurrentPosition());
        // The player was given the cached file's path, not the URL.
        assertEquals(cache.getLocalPath(uri), source(player()));
        assertTrue(service.isPlayingLocalFile());
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(uri));
    }

    @Test
    public void anotherEpisodeShownWithoutStoredProgressPlaysFromTheStart() throws Exception {
        // The second episode is paused and rewound, so its stored progress is 0.
        Podcast25913_Episode second = host.open(list, 1);
        second.findViewById(R.id.play).performClick();
        host.waitFor("playing", () -> service.isPlaying());
        second.findViewById(R.id.pause).performClick();
        shadowOf(second).clickMenuItem(R.id.rewind);
        host.idle();
        // Rewinding while paused stores 0 for the second episode.
        assertEquals(0, cache.getProgress(URL + "2.wav"));
        // The first episode's screen, its seek bar moved, goes to the current (second) episode.
        Podcast25913_Episode episode = host.open(list, 0);
        SeekBar bar = episode.findViewById(R.id.seekbar);
        touch(bar, 0.5f);
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        host.idle();
        assertEquals("Episode 2: Listening", text(episode, R.id.title_text));
        // The screen takes the second episode's stored 0, not the half-way position the seek bar
        // was moved to.
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(episode, R.id.time_current));
        episode.findViewById(R.id.play).performClick();
        assertPlaying(1);
        assertNear(0, player().getCurrentPosition());
    }

    @Test
    public void prevNextAndTheEndOfATrackFollowTheRepeatMode() throws Exception {
        // The player bar plays the list's current track, the first one at the start.
        click(R.id.play);
        assertPlaying(0);
        run(1000);
        click(R.id.next);
        assertPlaying(1);
        click(R.id.prev);
        assertPlaying(0);
        // Going back to track 0 resumes it near the 1000 ms it had reached before next.
        assertNear(1000, player().getCurrentPosition());

        // Repeat off: prev stays at the first, next at the last, and the last track's end stops.
        MediaPlayer first = player();
        click(R.id.prev);
        // With repeat off, prev on the first track keeps the same player.
        assertSame(first, player());
        click(R.id.next);
        click(R.id.next);
        assertPlaying(2);
        MediaPlayer last = player();
        click(R.id.next);
        assertSame(last, player());
        // Running for the full media length plays the last track to its end.
        run(AppHost.MEDIA_MILLIS);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertNull(player());

        // Repeat one: the track that ends plays again.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        // After the stop, play on the list starts track 2 again.
        click(R.id.play);
        assertPlaying(2);
        last = player();
        run(AppHost.MEDIA_MILLIS);
        assertPlaying(2);
        // The repeated track gets a new player instance.
        assertNotSame(last, player());

        // Repeat all: the end of the last track wraps to the first, prev at the first to the last.
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        // The mode changes while track 2 plays, so its end now wraps to track 0.
        run(AppHost.MEDIA_MILLIS);
        assertPlaying(0);
        click(R.id.prev);
        assertPlaying(2);
        click(R.id.next);
        assertPlaying(0);

        // The repeat indicator steps on from the mode in force: all, off, one, all.
        View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        // Starting from ALL_TRACKS set above, each click steps to the next mode of this array.
        for (Playlist.RepeatMode next : new Playlist.RepeatMode[]{Playlist.RepeatMode.OFF,
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
            list.onClick(indicator);
            assertEquals(next, service.getPlaylist().repeatMode);
        }
    }

    @Test
    public void aPlayerErrorBroadcastsError() throws Exception {
        Podcast25913_Episode episode = host.open(list, 0);
        // Robolectric makes setting this data source throw the IOException, so opening
        // episode1.wav fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "1.wav"), new IOException("down"));
        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(episode.getString(R.string.status_error), text(episode, R.id.status_text));
        // The list's title line shows the failure message naming the address that failed.
        assertEquals(list.getString(R.string.failed_to_open_audio_file, URL + "1.wav"),
                text(list, R.id.track_title));

        // An error while playing drops the player.
        click(R.id.next);
        assertPlaying(1);
        MediaPlayer player = player();
        // Simulates the player reporting that the server died while playing track 1.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.idle();
        // The failed player is released, and the title names episode2.wav.
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(list.getString(R.string.failed_to_open_audio_file, URL + "2.wav"),
                text(list, R.id.track_title));
    }

    @Test
    public void goToCurrentTrackAndStopFromTheMenusOfBothScreens() throws Exception {
        host.open(list, 1).findViewById(R.id.play).performClick();
        host.waitFor("playing", () -> service.isPlaying());

        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // From the list, the menu entry starts an episode screen; openStartedActivity returns it.
        Podcast25913_Episode current = (Podcast25913_Episode) host.openStartedActivity();
        assertEquals("Episode 2: Listening", text(current, R.id.title_text));

        Podcast25913_Episode other = host.open(list, 0);
        assertEquals("Episode 1: Welcome", text(other, R.id.title_text));
        // On an episode screen showing another episode, the same screen switches to the current
        // one in place.
        shadowOf(other).clickMenuItem(R.id.goto_current_track);
        host.idle();
        assertEquals("Episode 2: Listening", text(other, R.id.title_text));

        MediaPlayer player = player();
        // Stop from the episode screen's menu; then the list's stop is checked the same way.
        shadowOf(other).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(State.END, shadowOf(player).getState());

        other.findViewById(R.id.play).performClick();
        host.waitFor("playing again", () -> service.isPlaying());
        player = player();
        shadowOf(list).clickMenuItem(R.id.stop);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(State.END, shadowOf(player).getState());
    }

    @Test
    public void downloadAndPlayLoadsThePlaylistIfNeededAndPlays() throws Exception {
        // The episode screen's entry: the download carries the autoplay PendingIntent, and the
        // service plays the playlist it holds in place, so the screen follows the playback.
        Playlist playlist = service.getPlaylist();
        String uri = URL + "2.wav";
        Podcast25913_Episode episode = host.open(list, 1);
        episode.onContextItemSelected(new RoboMenuItem(11));
        host.waitFor("playing the download", () -> service.isPlaying());
        assertEquals(1, service.trackIndex);
        // Playback comes from the downloaded file's local path.
        assertEquals(cache.getLocalPath(uri), source(player()));
        assertSame(playlist, service.getPlaylist());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        click(R.id.stop);

        // A new process: its service has no playlist, so it loads the one the list saved.
        host.waitFor("the saved playlist",
                () -> list.getFileStreamPath("Podcast25913_playlist.json").exists());
        // A second AppHost with its own AudioService, which holds no playlist yet.
        AppHost next = new AppHost();
        AudioService fresh = next.service(AudioService.class);
        Podcast25913.createPendingIntent(next.app, playlist, 2, "Episode 3: Farewell", 8).send();
        next.waitFor("the loaded playlist playing", () -> fresh.isPlaying());
        // The loaded playlist is a different object, so it is compared with matches, not identity.
        assertTrue(playlist.matches(fresh.getPlaylist()));
        assertEquals(2, fresh.trackIndex);
        assertEquals("Episode 3: Farewell", fresh.getTitle());
        // Track 2 was not downloaded in this test, so it plays from its URL.
        assertEquals(URL + "3.wav", source(player(fresh)));
    }

    /** Clicks a button of the list's player bar. */
    private void click(int id) {
        // The host is idled after the click so the service has received the command.
        list.findViewById(id).performClick();
        host.idle();
    }

    private void assertPlaying(int track) throws InterruptedException {
        // Waits for both conditions, since the previous track may still report playing.
        host.waitFor("track " + track, () -> service.isPlaying() && service.trackIndex == track);
        // The playlist's current index must agree with the service's track index.
        assertEquals(track, service.getPlaylist().getCurrentIndex());
        // Index track plays file track + 1, e.g. track 2 plays URL + "3.wav".
        assertEquals(URL + (track + 1) + ".wav", source(player()));
    }

    /** Positions move on by a frame or two while the screens idle. */
    private static void assertNear(int expected, int actual) {
        // Accepts expected up to expected + 99; with 1000 expected, 1000 to 1099 pass and 999
        // fails.
        assertTrue(actual + " is not about " + expected, expected <= actual && actual < expected + 100);
    }

    /** A finger put down on the seek bar at a fraction of its track and lifted. */
    private void touch(SeekBar bar, float fraction) {
        int left = bar.getPaddingLeft();
        // x is the left padding plus the fraction of the track width; width 100 with paddings 10
        // and 10 at 0.75 gives 10 + 0.75 × 80 = 70.
        float x = left + fraction * (bar.getWidth() - left - bar.getPaddingRight());
        // Down and up share one timestamp, so the press is a tap with no movement between.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event is put at the bar's vertical middle with no meta state.
            bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0));
        }
        // Idled so the seek reaches the service and the cache before the caller checks them.
        host.idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private MediaPlayer player() {
        return player(service);
    }

    private static MediaPlayer player(AudioService service) {
        // Reads the service's private "player" field; it is null after a stop or a track's end
        // with repeat off.
        return ReflectionHelpers.getField(service, "player");
    }

    /** The path or URL the player was given. */
    private static String source(MediaPlayer player) {
        // Reads the private "dataSource" field of the DataSource the shadow player was given.
        return ReflectionHelpers.getField(shadowOf(player).getDataSource(), "dataSource");
    }

    /** Lets the player run for the time given. */
    private void run(long millis) {
        // idleFor advances the main looper's clock and runs what falls due, moving the shadow
        // player's position on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }
}
