package cloud.torviria.almohaisany;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run. The list hands one to ActivityLifecycleHelper.showAdThen, so the
 * episode screen opens once the ad step is over.
 */
public class ActivityStarter implements Runnable {

    private final Context context;
    private final Intent intent;

    public ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
