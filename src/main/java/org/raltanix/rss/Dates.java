package org.raltanix.rss;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Dates {

    /**
     * Tried in order; the zone may be a name ("GMT") or an offset ("-0700").
     */
    private static final String[] RFC822_PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "EEE, d MMM yyyy HH:mm Z",
        "d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm Z",
    };

    /**
     * Parses an RFC 822 date such as "Tue, 10 Jun 2003 04:00:00 GMT"; returns null for an empty or
     * unreadable string.
     */
    public static Date parseRfc822(String date) {
        if (date == null || date.length() == 0) {
            return null;
        }
        for (String pattern : RFC822_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
