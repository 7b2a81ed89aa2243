package org.raltanix.rss;

public class RSSHandler {

    /**
     * Parses an itunes:duration value, "H:MM:SS", "M:SS" or plain seconds, into milliseconds;
     * returns 0 for an empty or unreadable value.
     */
    public static long parseDuration(String duration) {
        if (duration == null || duration.trim().length() == 0) {
            return 0;
        }
        long seconds = 0;
        try {
            for (String part : duration.trim().split(":")) {
                seconds = seconds * 60 + (long) Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        return seconds * 1000;
    }
}
