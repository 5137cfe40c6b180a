package cloud.torviria.almohaisany;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app on its host (Robolectric) with the stand-in feed host, launched from the
 * manifest's launcher intent, and prints what the episode list shows.
 * Run it alone with {@code mvn -q test -Dtest=StartApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void startShowsTheEpisodeList() throws Exception {
        AppHost host = new AppHost();
        Podcast25913 list = host.launchList();
        RecyclerView recycler = list.findViewById(R.id.recycler);

        System.out.println(list.getSupportActionBar().getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            System.out.println("  " + String.join(" | ", texts(row, new ArrayList<>())));
            Rect shown = new Rect();
            assertTrue("row " + i + " shows whole", row.getGlobalVisibleRect(shown) && shown.height() == row.getHeight());
        }
        assertEquals("Episode 1: Welcome", texts(recycler.getChildAt(0), new ArrayList<>()).get(0));
    }

    /** The texts a row shows, in layout order. */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
