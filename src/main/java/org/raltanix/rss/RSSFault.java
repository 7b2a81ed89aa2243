package org.raltanix.rss;

/**
 * Unchecked, so parsers can report a failed read or parse without a throws clause.
 */
public class RSSFault extends RuntimeException {

    public RSSFault(Throwable cause) {
        super(cause);
    }
}
