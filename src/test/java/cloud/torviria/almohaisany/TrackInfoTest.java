/*
 * Checks the track info dialog and setting a track as a notification or alarm sound, starting from
 * the list screen. Track info is selected by calling the list's context handler with a menu item
 * whose group is TYPE_TRACK_INFO and whose id is the track index. The sound tests start
 * SetRingtoneService directly and wait for the broadcast that holds its answer. Extra tracks are
 * added to the current playlist and announced with a PLAYLIST_LOADED broadcast, so the list uses
 * them at the index addToPlaylist returns.
 */
package cloud.torviria.almohaisany;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Track info and set as ringtone / notification / alarm. No menu offers
 * either: track info is selected the way onContextItemSelected receives it (group TYPE_TRACK_INFO,
 * item id the track index), and SetRingtoneService gets the intent setRingtone builds.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The menu group the list's onContextItemSelected must treat as a track info request.
     */
    private static final int TYPE_TRACK_INFO = 6;
    /**
     * Id of the progress dialog while track info is loading; it is used only to check that the
     * dialog was removed.
     */
    private static final int DIALOG_ABOUT_TRACK_PROGRESS = 3;

    private AppHost host;
    private Podcast25913 list;

    @Before
    public void startList() throws Exception {
        host = new AppHost();
        list = host.launchList();
    }

    @Test
    public void liveStreamInfoShowsListenersAndSongFrom7Html() throws Exception {
        // A live stream added as the last track, so the info lookup fetches its stream status and
        // statistics.
        int index = addToPlaylist(item(AudioItem.Type.LIVE_STREAM, "http://localhost:8765/stream", "Live"));
        selectTrackInfo(index);
        // A progress dialog shows before the info is ready.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        Dialog info = waitForInfoDialog();
        // The title is followed by a blank line and then the current song that the stream reports.
        assertEquals("Live\n\nSample Artist - Live Song, Part 1", text(info, R.id.title_text));
        String stats = text(info, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith("The stream is online"));
        assertTrue(stats, stats.contains("Listeners: 12 (9 unique)"));
        assertTrue(stats, stats.contains("Peak listeners: 40"));
        assertTrue(stats, stats.contains("Maximum listeners: 100"));
        assertTrue(stats, stats.contains("Bit rate: 128 kbps"));
    }

    /** The rows' own items are http files: without ICY headers only title and description show. */
    @Test
    public void httpFileWithoutIcyHeadersShowsTitleAndNoStreamStats() throws Exception {
        // Row 0 is one of the list's own episodes, served as a plain http file.
        selectTrackInfo(0);
        Dialog info = waitForInfoDialog();
        assertEquals("Episode 1: Welcome", text(info, R.id.title_text));
        // Without stream statistics, that text is hidden and only the description remains visible.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void missingAssetEndsInErrorDialog() throws Exception {
        int index = addToPlaylist(item(AudioItem.Type.ASSET, "missing.mp3", "Bundled"));
        selectTrackInfo(index);
        host.waitFor("the error dialog",
                () -> list.getFragmentManager().findFragmentByTag("ErrorDialog") != null);
        ErrorDialogFragment error =
                (ErrorDialogFragment) list.getFragmentManager().findFragmentByTag("ErrorDialog");
        assertTrue(error.getDialog().isShowing());
        TextView message = error.getDialog().findViewById(android.R.id.message);
        // The message names the asset path exactly as the item gave it.
        assertEquals("Failed to open the audio file missing.mp3", message.getText().toString());
        // The progress dialog was removed (Robolectric's removeDialog forgets it without dismissing).
        assertNull(shadowOf(list).getDialogById(DIALOG_ABOUT_TRACK_PROGRESS));
    }

    @Test
    public void servedFileBecomesDefaultNotificationSound() throws Exception {
        // The listener is registered before the service starts, so its answer cannot be missed.
        List<Intent> results = listenForRingtoneResults();
        setSound(item(AudioItem.Type.FILE, "http://localhost:8765/episode1.wav", "Episode 1"),
                RingtoneManager.TYPE_NOTIFICATION);
        host.waitFor("the service's answer", () -> !results.isEmpty());

        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, results.get(0).getAction());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_NOTIFICATION);
        File copy = host.mediaStore.file(sound);
        // The copy is placed in the public notifications folder and keeps the file name from the
        // end of the URL.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
                "episode1.wav"), copy);
        // The copy is byte for byte the same as the file the server sent.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/episode1.wav")), Files.readAllBytes(copy.toPath()));
        ContentValues row = host.mediaStore.row(sound);
        assertEquals("Episode 1", row.getAsString(MediaStore.MediaColumns.TITLE));
        // The MIME type is the one for a .wav file.
        assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Only the flag for the chosen sound type is set; the ringtone flag stays false.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void unreachableFileReportsError() throws Exception {
        List<Intent> results = listenForRingtoneResults();
        // The alarm default from before the attempt, so the test can show that a failure leaves it
        // as it was.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_ALARM);

        setSound(item(AudioItem.Type.FILE, "http://localhost:8765/gone.wav", "Gone"), RingtoneManager.TYPE_ALARM);
        host.waitFor("the service's answer", () -> !results.isEmpty());

        assertEquals(SetRingtoneService.ACTION_ERROR, results.get(0).getAction());
        // The error message names the URL that could not be opened.
        assertEquals("Failed to open the audio file http://localhost:8765/gone.wav",
                results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(list, RingtoneManager.TYPE_ALARM));
    }

    private static AudioItem item(AudioItem.Type type, String uri, String title) {
        // Only type, uri and title are set; every other field keeps the builder's default.
        AudioItem.Builder builder = new AudioItem.Builder();
        builder.type = type;
        builder.uri = uri;
        builder.title = title;
        return builder.build();
    }

    /** Hands the list screen a playlist holding the item too, as the playlist manager's LOADED does. */
    private int addToPlaylist(AudioItem item) {
        Playlist playlist = Podcast25913_PlaylistManager.getCurrentPlaylist();
        // The current playlist is changed in place and set again, so the manager and the list
        // share the same object.
        playlist.items.add(item);
        Podcast25913_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent(
                "cloud.torviria.almohaisany.Podcast25913.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        host.idle();
        // The new item was appended, so its index is size - 1.
        return playlist.size() - 1;
    }

    private void selectTrackInfo(int trackIndex) {
        // The item id is the track index, which is how the list learns which track is meant.
        RoboMenuItem menuItem = new RoboMenuItem(trackIndex);
        menuItem.setGroupId(TYPE_TRACK_INFO);
        // The handler must report the item as handled.
        assertTrue(list.onContextItemSelected(menuItem));
    }

    private Dialog waitForInfoDialog() throws InterruptedException {
        // The v7 AlertDialog is checked because the progress dialog that comes first is not one;
        // waiting for a showing v7 AlertDialog skips it.
        host.waitFor("the track info dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The intent setRingtone builds (its flags are off, so no menu reaches it), started through the host. */
    private void setSound(AudioItem item, int type) {
        // The same intent setRingtone builds: the item, the playlist's folder and one of
        // RingtoneManager's sound types.
        Intent intent = new Intent(list, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER,
                Podcast25913_PlaylistManager.getCurrentPlaylist().folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        list.startService(intent);
        // Runs the main looper so the service starts before the test waits for its answer.
        host.idle();
    }

    private List<Intent> listenForRingtoneResults() {
        List<Intent> results = new ArrayList<>();
        // Listens for both answers, success or error, and keeps them in the order they come.
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
        return results;
    }
}
