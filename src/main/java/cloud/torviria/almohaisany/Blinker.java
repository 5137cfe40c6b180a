package cloud.torviria.almohaisany;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start and stop. The screens use it
 * to make the current playback time blink.
 */
public class Blinker {

    /**
     * Time between two runs, in milliseconds.
     */
    private static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public Blinker(Runnable action) {
        this.action = action;
    }

    /**
     * Starts blinking; the first run comes one interval from now. Starting again restarts the
     * interval instead of adding a second timer.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL);
    }

    /**
     * Stops blinking. Nothing runs after this until start is called again.
     */
    public void stop() {
        handler.removeCallbacks(tick);
    }
}
