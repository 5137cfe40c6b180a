package cloud.torviria.almohaisany;

import android.content.Context;

/**
 * Titles of the screens listed in R.array.activity_000_classes, kept in the same order in
 * R.array.activity_000_titles.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * Returns the title of the screen at the index of R.array.activity_000_classes; an index
     * outside the list, such as the -1 of a class not listed, gives "".
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index < 0 || index >= titles.length) {
            return "";
        }
        return titles[index];
    }
}
