package cloud.torviria.almohaisany;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads styles and colours from the current theme. The episode screen uses it to tint its
 * controls with the text colour of the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the attribute when the context's theme gives it a value, 0 otherwise.
     * @param context The themed context.
     * @param attr    The theme attribute, e.g. R.attr.toolbar_theme.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return attr;
        }
        return 0;
    }

    /**
     * Returns the style resource the theme attribute points to, 0 when it points to none.
     * @param context The themed context.
     * @param attr    A theme attribute holding a style reference.
     */
    public static int resolveStyle(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * Returns the text colour (android:textColorPrimary) of a style, white when the style sets
     * none. The style is read through the application context.
     * @param styleId The style resource, e.g. from resolveStyle.
     */
    public static int getColorFromStyle(int styleId) {
        return getStyleColor(PodcastApplication.getContext(),
                             styleId,
                             android.R.attr.textColorPrimary,
                             Color.WHITE);
    }

    /**
     * Returns the colour a style gives to an attribute, or the fallback when it gives none or the
     * style is 0.
     * @param context  The context to read the style with.
     * @param styleId  The style resource.
     * @param attr     The colour attribute, e.g. android.R.attr.colorBackground.
     * @param fallback The colour to return otherwise.
     */
    static int getStyleColor(Context context, int styleId, int attr, int fallback) {
        if (styleId == 0) {
            return fallback;
        }
        TypedArray a = context.obtainStyledAttributes(styleId, new int[]{attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
