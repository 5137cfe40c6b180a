package cloud.torviria.almohaisany;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * The app's theme colour and display name.
 */
public final class AppColors {

    private AppColors() {
    }

    /**
     * Returns the primary colour (colorPrimary) of the context's theme, or -1 when the theme sets
     * none.
     */
    public static int getThemeColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /**
     * Returns the name the app is shown under (its label), e.g. for "Listening to ..." when no
     * track is known.
     * @param context    Any context of the app.
     * @param themeColor The theme colour the caller read with getThemeColor; the name is the same
     *                   for every colour.
     */
    public static String getDisplayName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
