package cloud.torviria.almohaisany;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes.
 */
public final class NotificationIds {

    /**
     * Seeded from the clock, so ids of a new process do not repeat those of an earlier one whose
     * PendingIntents may still exist. The seed stays far below the generated resource ids
     * (0x7f......), which are used as notification ids too.
     */
    private static final AtomicInteger lastId =
            new AtomicInteger((int) ((System.currentTimeMillis() / 1000) & 0x0FFFFFFF));

    private NotificationIds() {
    }

    /**
     * Returns a new positive id on every call.
     */
    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
