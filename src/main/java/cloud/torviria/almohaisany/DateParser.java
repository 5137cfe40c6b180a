package cloud.torviria.almohaisany;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the RFC 822 dates that podcast feeds give in pubDate, such as
 * "Mon, 02 Nov 2026 08:00:00 +0000" or "2 Nov 2026 08:00 GMT".
 */
public final class DateParser {

    /** With and without the day name and the seconds; "z" accepts both "+0000" and "GMT". */
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss z",
            "d MMM yyyy HH:mm:ss z",
            "EEE, d MMM yyyy HH:mm z",
            "d MMM yyyy HH:mm z",
    };

    private DateParser() {
    }

    /**
     * @return The date, or <code>null</code> when the text is null or not an RFC 822 date.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        for (String pattern : PATTERNS) {
            // SimpleDateFormat is not thread-safe, so each call makes its own.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            try {
                return format.parse(trimmed);
            } catch (ParseException e) {
                // Try the next pattern.
            }
        }
        return null;
    }
}
