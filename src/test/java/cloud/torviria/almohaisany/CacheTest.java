/*
 * Exercises the download cache through AudioCacheService and the list and episode screens,
 * fetching from FeedHost, whose served files lie under FEED_DIR. A receiver registered by observe
 * records every local broadcast of the listed actions in seen, so tests check saves, loads,
 * downloads and deletions with saw. Tests that need screens call launch or launchInDownloadMode,
 * and some register or write cache files before launching. Killing AudioCacheService or building a
 * new AppHost stands for the end of a process; the shared file is then read back with
 * AudioCacheMap.load.
 */
package cloud.torviria.almohaisany;

import static cloud.torviria.almohaisany.AudioCacheService.EXTRA_FILENAME;
import static cloud.torviria.almohaisany.AudioCacheService.EXTRA_FROM_URI;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cloud.torviria.almohaisany.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.FeedHost;

/**
 * The download cache: AudioCacheService as the screens use it, with FileDownloader fetching from
 * the stand-in feed host and the saver, loader and updater writing and reading the cache files.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Episode addresses on the feed host; index i of the list is URL + (i + 1) + ".wav".
     */
    private static final String URL = FeedHost.BASE_URL + "episode";
    /**
     * The shared cache file the service records into, named in the save and load broadcasts.
     */
    private static final String SHARED_FILE = "audio_cache.dat";
    /**
     * Directory of the files the feed host serves, taken from the stubs.dir property or "stubs"
     * when unset.
     */
    private static final File FEED_DIR = new File(System.getProperty("stubs.dir", "stubs"), "www");

    private AppHost host;
    private Podcast25913 list;
    private AudioCacheService cache;
    /** The app's local broadcasts of the downloader, the cache service and its file services. */
    private final List<Intent> seen = new ArrayList<>();

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
        // Registered before any launch so the first load's broadcasts are caught too.
        observe();
    }

    @Test
    public void playInDownloadModeDownloadsTheEpisodeAndThenPlaysTheLocalCopy() throws Exception {
        launchInDownloadMode();
        Podcast25913_Episode episode = host.open(list, 2);
        String uri = URL + "3.wav";
        // In download mode the episode screen offers the download entry.
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.download).isVisible());
        episode.findViewById(R.id.play).performClick();
        // In download mode play starts a download first, so the test waits for DOWNLOADED.
        host.waitFor("the download", () -> cache.getStatus(uri) == CacheState.DOWNLOADED);

        byte[] served = Files.readAllBytes(new File(FEED_DIR, "episode3.wav").toPath());
        // The cached copy must be byte-for-byte the file the host served.
        assertArrayEquals(served, Files.readAllBytes(new File(cache.getLocalPath(uri)).toPath()));
        // The last progress broadcast reports both progress and total equal to the file size.
        assertTrue(seen.stream().anyMatch(i -> FileDownloader.BROADCAST_PROGRESS.equals(i.getAction())
                && i.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0) == served.length
                && i.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0) == served.length));
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        // The bar counts whole KiB: 5000 bytes would give a maximum of 4.
        assertEquals(served.length / 1024, bar.getMax());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Downloaded", status(episode));

        // The second press plays the local copy now that it is downloaded.
        episode.findViewById(R.id.play).performClick();
        AudioService player = host.service(AudioService.class);
        host.waitFor("playing", player::isPlaying);
        assertTrue(player.isPlayingLocalFile());
    }

    @Test
    public void aMissingFileOrAnHtmlPageEndsInErrorToastedByTheList() throws Exception {
        launch();
        String missing = FeedHost.BASE_URL + "missing.wav";
        String page = FeedHost.BASE_URL + "page.html";
        // download returns true when the request is taken, even though it fails later.
        assertTrue(cache.download(missing, false));
        host.waitFor("the 404", () -> cache.getStatus(missing) == CacheState.ERROR);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("The server answered 404"));
        assertTrue(cache.download(page, false));
        host.waitFor("the refusal", () -> cache.getStatus(page) == CacheState.ERROR);
        assertEquals("The server sent text/html instead of audio", ShadowToast.getTextOfLatestToast());
        // Neither failure leaves a file in the cache directory.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsTheQueuedOneLeavingNoFile() throws Exception {
        launch();
        Podcast25913_Episode episode = host.open(list, 0);
        String running = URL + "2.wav?delay=50";
        String queued = URL + "1.wav";
        cache.download(running, false);
        // Waits for the first to run, so the second one is queued behind it.
        host.waitFor("the slow download", () -> cache.getStatus(running) == CacheState.DOWNLOADING);
        cache.download(queued, false);
        assertEquals(CacheState.QUEUED, cache.getStatus(queued));
        episode.onContextItemSelected(new RoboMenuItem(13)); // Cancel download on the episode
        cache.cancelDownload(running);
        host.waitFor("both cancelled", () -> cache.getStatus(running) == CacheState.CANCELLED
                && cache.getStatus(queued) == CacheState.CANCELLED);
        // Cancelling the running download leaves no partial file.
        assertEquals(0, new File(cache.getCacheDirectory()).list().length);
        assertEquals("Download cancelled", status(episode));
    }

    @Test
    public void deleteFromTheListRemovesTheFileAndSetsReady() throws Exception {
        launch();
        String uri = URL + "1.wav";
        cache.download(uri, false);
        host.waitFor("the download", () -> cache.isAvailable(uri));
        File file = new File(cache.getLocalPath(uri));
        // Chooses the context menu entry for row 0, which holds URL + "1.wav".
        chooseOnRow(0, "Delete download");
        // After deletion the record goes back to READY rather than disappearing.
        host.waitFor("the deletion", () -> !file.exists() && cache.getStatus(uri) == CacheState.READY);
        assertFalse(cache.isAvailable(uri));
        assertTrue(saw(AudioCacheService.ACTION_BROADCAST_DELETED, EXTRA_FROM_URI, uri));
        assertEquals("Downloaded file deleted", ShadowToast.getTextOfLatestToast());

        // A deletion that ends after the service is destroyed still updates its cache's record.
        cache.download(uri, false);
        host.waitFor("the download again", () -> cache.isAvailable(uri));
        File again = new File(cache.getLocalPath(uri));
        // Held across the kill below to check the record after the service is gone.
        AudioCacheMap records = AudioCacheService.getCache(SHARED_FILE);
        // The deletion is started and the service is killed before it completes.
        assertTrue(cache.deleteCache(uri));
        host.kill(AudioCacheService.class);
        host.waitFor("the late deletion", () -> !again.exists() && records.getStatus(uri) == CacheState.READY);
    }

    @Test
    public void offlineTheDownloadIsNotStarted() throws Exception {
        launchInDownloadMode();
        Podcast25913_Episode episode = host.open(list, 0);
        // No active network, so the app sees itself as offline.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        episode.findViewById(R.id.play).performClick();
        host.idle();
        assertEquals("Unable to start the download", ShadowToast.getTextOfLatestToast());
        // NONE shows no record was made for the episode.
        assertEquals(CacheState.NONE, cache.getStatus(URL + "1.wav"));
        // No foreground notification was posted, so no download ran.
        assertNull("no Downloading notification", shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void recordsAreSavedAndLoadedByTheNextProcess() throws Exception {
        launch();
        String uri = URL + "1.wav";
        cache.download(uri, false);
        // Waits for the save as well, so the later kill saves only the progress change.
        host.waitFor("the download and its save", () -> cache.isAvailable(uri)
                && saw(AudioCacheService.ACTION_BROADCAST_SAVED, EXTRA_FILENAME, SHARED_FILE));
        String path = cache.getLocalPath(uri);
        // A change counts as unsaved only if stamped in a later millisecond than the last save's start.
        Thread.sleep(2);
        cache.setProgress(uri, 1234);
        // Cleared so the save matched next can only come from the kill.
        seen.clear();
        host.kill(AudioCacheService.class); // saves what changed since
        host.waitFor("the save", () -> saw(AudioCacheSaver.BROADCAST_SAVED, EXTRA_FILENAME, SHARED_FILE));

        // A new host stands for the next process; its receiver is registered again with observe.
        host = new AppHost();
        observe();
        // A record made before a screen selects the file is merged into the file's records.
        host.service(AudioCacheService.class).setProgress(URL + "2.wav", 700);
        launch();
        host.waitFor("the load", () -> saw(AudioCacheService.ACTION_BROADCAST_LOADED, EXTRA_FILENAME, SHARED_FILE));
        assertEquals(700, cache.getProgress(URL + "2.wav"));
        CacheItem item = cache.getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The progress saved at the kill survives alongside the downloaded state and path.
        assertEquals(1234, item.progress);
        assertEquals(path, item.localPath);
        assertTrue(cache.isAvailable(uri));
    }

    @Test
    public void theListsOwnCacheFileIsMergedIntoTheSharedOneAndDeleted() throws Exception {
        String uri = URL + "2.wav";
        // A first argument of 10 gives room for ten records; the capacity test below uses 1.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setLocalPath(uri, "/old/episode2.wav");
        old.setProgressAndStatus(uri, 500, CacheState.STOPPED);
        // Written under the list's own file name, which launch merges into the shared file.
        old.save(host.app, "Podcast25913_cache.dat");
        launch();
        File merged = host.app.getFileStreamPath("Podcast25913_cache.dat");
        // The old file is deleted once its record shows up in the service's cache.
        host.waitFor("the merge", () -> !merged.exists() && cache.getProgress(uri) == 500);
        host.kill(AudioCacheService.class);
        host.waitFor("the save", () -> saw(AudioCacheSaver.BROADCAST_SAVED, EXTRA_FILENAME, SHARED_FILE));
        // The merged record must reach the shared file, read back here after the kill's save.
        CacheItem item = AudioCacheMap.load(host.app, SHARED_FILE, 10).getItem(uri);
        assertEquals(CacheState.STOPPED, item.state);
        assertEquals(500, item.progress);
        assertEquals("/old/episode2.wav", item.localPath);
    }

    @Test
    public void pastItsCapacityTheCacheDeletesTheOldestDownload() throws Exception {
        // Registered before launch so the service records into a map of capacity 1.
        AudioCacheService.registerCache(SHARED_FILE, new AudioCacheMap(1, null));
        launch();
        String first = URL + "1.wav";
        String second = URL + "2.wav";
        cache.download(first, false);
        host.waitFor("the first download", () -> cache.isAvailable(first));
        File file = new File(cache.getLocalPath(first));
        cache.download(second, false);
        host.waitFor("the second download", () -> cache.isAvailable(second));
        // The second download pushes out the first, deleting its file and record.
        assertFalse(file.exists());
        assertFalse(cache.isInCache(first));
        assertTrue(saw(AudioCacheService.ACTION_BROADCAST_DELETED, EXTRA_FROM_URI, first));
    }

    @Test
    public void aDownloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() throws Exception {
        launch();
        String uri = URL + "1.wav?delay=20";
        cache.download(uri, false);
        host.waitFor("the download", () -> cache.getStatus(uri) == CacheState.DOWNLOADING);
        String path = cache.getLocalPath(uri);
        // Switches the service to another file while the download is still running.
        cache.switchFile("other.dat");
        // The finished download is written into the shared file, the one it started in.
        host.waitFor("the update", () -> saw(AudioCacheUpdater.BROADCAST_SAVED, AudioCacheService.EXTRA_KEY, uri));
        CacheItem item = AudioCacheMap.load(host.app, SHARED_FILE, 10).getItem(uri);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.kept);
        assertEquals(path, item.localPath);
        assertTrue(new File(path).exists());
        // The record is not in the service's cache, which now uses other.dat.
        assertFalse(cache.isInCache(uri));
        assertTrue(saw(AudioCacheService.ACTION_BROADCAST_DOWNLOADED, EXTRA_FROM_URI, uri));
    }

    private void observe() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{FileDownloader.BROADCAST_PROGRESS, AudioCacheSaver.BROADCAST_SAVED,
                AudioCacheUpdater.BROADCAST_SAVED, AudioCacheService.ACTION_BROADCAST_SAVED,
                AudioCacheService.ACTION_BROADCAST_LOADED, AudioCacheService.ACTION_BROADCAST_DOWNLOADED,
                AudioCacheService.ACTION_BROADCAST_DELETED}) {
            filter.addAction(action);
        }
        // Broadcasts carrying a category match only a filter that lists it, so DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the host's own LocalBroadcastManager, which a new host replaces.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent);
            }
        }, filter);
    }

    private boolean saw(String action, String extra, String value) {
        // value.equals is used so an intent lacking the extra does not match.
        return seen.stream().anyMatch(i -> action.equals(i.getAction()) && value.equals(i.getStringExtra(extra)));
    }

    private void launchInDownloadMode() throws Exception {
        // commit writes synchronously, so the mode is set before the list reads it.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putString("DEFAULT_PLAY_MODE", PlayMode.DOWNLOAD.name()).commit();
        launch();
    }

    private void launch() throws Exception {
        list = host.launchList();
        // The cache service is fetched after the list, which selects the shared file.
        cache = host.service(AudioCacheService.class);
    }

    private static String status(Podcast25913_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /** Long-presses a row of the list and picks an entry of its context menu. */
    private void chooseOnRow(int row, String title) {
        ((RecyclerView) list.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        host.idle();
        // The long-press shows its context menu as the latest alert dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (title.equals(((MenuItem) entries.getItem(i)).getTitle().toString())) {
                shadowOf(dialog).clickOnItem(i);
                host.idle();
                return;
            }
        }
        // Fails the test when the row's menu has no entry with that title.
        fail(title + " is not offered");
    }
}
