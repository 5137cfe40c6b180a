package cloud.torviria.almohaisany;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network, which this build cannot have. It shows no ad: the ad area is
 * hidden, an ad step before an action runs the action at once, and resuming or stopping does
 * nothing on the ad side.
 */
public final class ActivityLifecycleHelper {

    private ActivityLifecycleHelper() {
    }

    /**
     * Loads the banner into the screen's ad area. No ad network is present, so the area is hidden
     * and takes no room.
     * @param activity The screen showing the ad.
     * @param adLayout The screen's ad area, or null if its layout has none.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows an interstitial ad, then runs the action. Without an ad network the action runs at
     * once.
     * @param activity The screen the ad would cover.
     * @param action   What to do after the ad.
     */
    public static void showAdThen(Activity activity, Runnable action) {
        action.run();
    }

    /**
     * Resumes ads after the app comes back. There are no ads to resume.
     */
    public static void resumeAds() {
    }

    /**
     * Tells the ad network that a screen stopped. There is no ad network to tell.
     * @param activity The stopped screen.
     */
    public static void onActivityStop(Activity activity) {
    }
}
