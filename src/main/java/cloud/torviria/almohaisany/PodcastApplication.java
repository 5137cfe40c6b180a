package cloud.torviria.almohaisany;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the application context in one place, for the static helpers that are
 * called without a Context (NetworkUtils, ThemeUtils).
 */
public class PodcastApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns the application context, set when the application starts.
     */
    public static Context getContext() {
        return context;
    }
}
