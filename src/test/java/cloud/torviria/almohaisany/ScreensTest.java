/*
 * Launches the podcast list before each test and drives the app's screens from it: the episode
 * screen, the preferences, the per-row context menu and the inset scrim each screen draws. Row
 * actions go through long presses and the AlertDialog Robolectric records; the helpers read that
 * dialog's entries back as MenuItem titles and then cancel it or click an entry. The scrim check
 * records the rectangles a root view draws after top and bottom insets are applied, and reads the
 * colour at chosen points.
 */
package cloud.torviria.almohaisany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens and their glue: opening an episode, the preferences, the scrim layouts, every screen
 * inflating, the context menu, Up and the toolbar colours.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Created again before every test, so services and started activities do not carry over
     * between tests.
     */
    private AppHost host;
    private Podcast25913 list;
    private RecyclerView recycler;

    @Before
    public void startList() throws Exception {
        host = new AppHost();
        // The list with its episode rows already shown; every test opens the other screens from
        // here.
        list = host.launchList();
        recycler = list.findViewById(R.id.recycler);
    }

    @Test
    public void tappingARowOpensTheEpisode() throws Exception {
        // Opening row 1 passes TRACK_INDEX 1, and the screen counts tracks from one, so it shows
        // "2 of 3".
        Podcast25913_Episode episode = host.open(list, 1);
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals("Episode 2: Listening", text(episode, R.id.title_text));
        assertEquals("2 of 3", text(episode, R.id.track_text));
        String date = text(episode, R.id.date_text);
        // The date has to be non-empty and reformatted; a date that still contains the feed's raw
        // time text fails.
        assertTrue(date, date.length() > 0 && !date.contains("2026 08:00"));
        assertEquals("The second sample episode.", text(episode, R.id.description_text));
        // The second episode's feed duration is 3 seconds, which is shown as "0:03".
        assertEquals("0:03", text(episode, R.id.time_total));
        // The seek bar's maximum is the media length from the host's player, not the duration the
        // feed gives.
        assertEquals(AppHost.MEDIA_MILLIS, ((SeekBar) episode.findViewById(R.id.seekbar)).getMax());
        // Streaming it shows the status the cache service reports.
        episode.findViewById(R.id.play).performClick();
        // Runs the queued work, so the status reported after play is on screen before it is read.
        host.idle();
        assertEquals(list.getString(R.string.status_streaming), text(episode, R.id.status_text));
    }

    @Test
    public void episodeControlsTakeTheToolbarColoursAndUpReturnsToTheList() throws Exception {
        Podcast25913_Episode episode = host.open(list, 0);
        // Reads the background and primary text colours that the toolbar theme defines; 0 is the
        // fallback if either one is missing.
        TypedArray toolbar = episode.obtainStyledAttributes(R.style.ToolbarTheme,
                new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
        int background = toolbar.getColor(0, 0);
        int text = toolbar.getColor(1, 0);
        toolbar.recycle();
        // Both the play and pause buttons are tinted with the text colour through SRC_IN, which
        // keeps each icon's shape and replaces its colour.
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN),
                ((ImageButton) episode.findViewById(R.id.play)).getColorFilter());
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN),
                ((ImageButton) episode.findViewById(R.id.pause)).getColorFilter());
        assertEquals(text, ((TextView) episode.findViewById(R.id.time_current)).getCurrentTextColor());
        assertEquals(text, ((TextView) episode.findViewById(R.id.status_text)).getCurrentTextColor());
        assertEquals(background,
                ((ColorDrawable) episode.findViewById(R.id.music_controls).getBackground()).getColor());

        // Up is the toolbar's navigation button.
        Toolbar bar = episode.findViewById(R.id.toolbar);
        ArrayList<View> up = new ArrayList<>();
        // The Up button is found through the content description the toolbar gives its navigation
        // button; exactly one view has to match.
        bar.findViewsWithText(up, bar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals("the Up button", 1, up.size());
        up.get(0).performClick();
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Podcast25913.class.getName(), intent.getComponent().getClassName());
        // CLEAR_TOP brings back the list already on the stack instead of starting a second one,
        // and the episode screen finishes as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void longPressOffersTheEntriesForTheRowState() throws Exception {
        // An idle row offers only Stream.
        assertEquals(List.of("Stream"), contextEntries(0));
        choose(0, "Stream");
        AudioService service = host.service(AudioService.class);
        // Choosing Stream starts playback in the service, which plays track 0.
        host.waitFor("playing episode 1", () -> service.isPlaying());
        assertEquals(0, service.trackIndex);
        List<String> playing = contextEntries(0);
        // While a row plays, Pause and Stop come first and Stream is gone; the other rows still
        // offer only Stream.
        assertEquals(List.of("Pause", "Stop"), playing.subList(0, 2));
        assertFalse(playing.contains("Stream"));
        assertEquals(List.of("Stream"), contextEntries(1));
        choose(0, "Pause");
        host.waitFor("paused", () -> service.isPaused());
        // Once paused, Stream comes back in place of Pause, and Stop stays available.
        assertEquals(List.of("Stream", "Stop"), contextEntries(0).subList(0, 2));
    }

    @Test
    public void preferencesChooseThePlayModeTheEpisodeScreenUses() throws Exception {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(list));
        shadowOf(list).clickMenuItem(R.id.preferences);
        PodcastPreferences preferences = (PodcastPreferences) host.openStartedActivity();
        assertEquals("Preferences", preferences.getSupportActionBar().getTitle());
        RecyclerView prefList = ((PreferenceFragmentCompat) preferences.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content)).getListView();
        // The preference list shows the play-mode title and its current value as its summary.
        assertEquals(List.of("Default play mode", "Stream"), StartApp.texts(prefList, new ArrayList<>()));

        prefList.getChildAt(0).performClick();
        host.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 1, 1);
        host.idle();
        assertEquals(List.of("Default play mode", "Download"), StartApp.texts(prefList, new ArrayList<>()));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(list));

        // The episode screen offers the preferences too, and its play queues a download.
        Podcast25913_Episode episode = host.open(list, 2);
        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
        episode.findViewById(R.id.play).performClick();
        assertEquals(CacheItem.CacheState.QUEUED,
                host.service(AudioCacheService.class).getStatus("http://localhost:8765/episode3.wav"));
    }

    @Test
    public void everyScreenInflatesAndDrawsItsScrimOverTheInsets() throws Exception {
        View trackInfo = list.getLayoutInflater().inflate(R.layout.audio_track_info, null);
        // The track info layout inflates on its own and includes the stream statistics text.
        assertNotNull(trackInfo.findViewById(R.id.shoutcast_text));
        Podcast25913_Episode episode = host.open(list, 0);
        shadowOf(list).clickMenuItem(R.id.preferences);
        Activity preferences = host.openStartedActivity();
        for (Activity screen : new Activity[]{list, episode, preferences}) {
            View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            // Each screen's content root must be one of the ScrimInsets layouts; the message names
            // the class that was found.
            assertTrue(root.getClass().getName(), root.getClass().getSimpleName().startsWith("ScrimInsets"));
            // Applies a 30 px top inset and a 40 px bottom inset, the bands where the scrim is
            // drawn.
            root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(0, 30, 0, 40)).build());
            // Bitmap.createBitmap rejects a width or height of 0, so the root must already have
            // been laid out.
            Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888));
            root.draw(canvas);
            int scrim = list.getResources().getColor(R.color.scrim);
            String name = root.getClass().getSimpleName();
            // y = 10 falls inside the 30 px top band, and height - 10 inside the 40 px bottom
            // band. The middle of the view must show some other colour.
            assertEquals(name, scrim, colourAt(canvas, 5, 10));
            assertEquals(name, scrim, colourAt(canvas, 5, root.getHeight() - 10));
            assertNotEquals(name, scrim, colourAt(canvas, 5, root.getHeight() / 2));
        }
    }

    /** Long-presses a row and returns the titles of the context menu it shows, then closes it. */
    private List<String> contextEntries(int row) {
        // Stays empty when the long press shows no menu.
        List<String> titles = new ArrayList<>();
        AlertDialog dialog = longPress(row, titles);
        if (dialog != null) {
            // Cancelling the menu lets the next long press show a new dialog instead of this one.
            dialog.cancel();
            host.idle();
        }
        return titles;
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(int row, String title) {
        List<String> titles = new ArrayList<>();
        AlertDialog dialog = longPress(row, titles);
        // Fails with the offered titles in the message if the entry is missing, and only then
        // clicks the entry by its position.
        assertTrue(titles.toString(), titles.contains(title));
        shadowOf(dialog).clickOnItem(titles.indexOf(title));
        host.idle();
    }

    /** Long-presses a row; returns the context menu shown (null for none) and its titles. */
    private AlertDialog longPress(int row, List<String> titles) {
        recycler.getChildAt(row).performLongClick();
        host.idle();
        // The latest dialog may be an earlier one that was already closed, so a dialog that is not
        // showing counts as no menu.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        ListAdapter entries = dialog.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Each adapter item is the MenuItem behind an entry, and its title is the text the
            // entry shows.
            titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
        }
        return dialog;
    }

    /** The colour of the last rectangle drawn over a point, or 0. */
    private static int colourAt(Canvas canvas, int x, int y) {
        ShadowCanvas shadow = shadowOf(canvas);
        int colour = 0;
        // Rectangles are walked in drawing order, so a later one covering the point replaces the
        // colour of an earlier one. Bounds include left and top and exclude right and bottom.
        for (int i = 0; i < shadow.getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = shadow.getDrawnRect(i);
            if (rect.left <= x && x < rect.right && rect.top <= y && y < rect.bottom) {
                colour = rect.paint.getColor();
            }
        }
        return colour;
    }

    private static String text(Activity activity, int id) {
        // Works only for ids of TextViews; any other view type throws ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
