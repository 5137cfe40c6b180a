package cloud.torviria.almohaisany;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times as m:ss or h:mm:ss, and byte counts for download progress.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millis A time in milliseconds, as the player gives it.
     * @return For example "0:05", "12:34" or "1:02:03".
     */
    public static String formatTime(long millis) {
        return formatDuration(millis / 1000);
    }

    /**
     * @param seconds A duration in seconds, as an episode gives it. Negative values count as 0.
     * @return For example "0:05", "12:34" or "1:02:03".
     */
    public static String formatDuration(long seconds) {
        long s = Math.max(0, seconds);
        long hours = s / 3600;
        long minutes = (s % 3600) / 60;
        long secs = s % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /**
     * @param format A format with one %1$s, filled with the size, such as "1.5 MB".
     */
    public static String formatBytes(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes));
    }

    /**
     * @param format A format with %1$s for the bytes done and %2$s for the total.
     */
    public static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatFileSize(context, bytes),
                Formatter.formatFileSize(context, totalBytes));
    }

    /**
     * A byte count in whole kilobytes (1024 bytes), small enough for a ProgressBar's int values.
     */
    public static int toProgressValue(long bytes) {
        return (int) (bytes / 1024);
    }
}
