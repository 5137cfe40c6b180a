package cloud.torviria.almohaisany;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks.
 */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Returns true when the app has a connected network. Without an application context nothing
     * can be checked, and the answer is false.
     */
    public static boolean isOnline() {
        Context context = PodcastApplication.getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
