package org.raltanix.rss;

import java.util.Date;

public class RSSItem {

    public final byte kind;
    public final byte level;
    private String title;
    private String description;
    private Date pubDate;
    private long duration;
    private Enclosure enclosure;

    public RSSItem(byte kind, byte level) {
        this.kind = kind;
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Null when the feed gave no date that could be read.
     */
    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    /**
     * In milliseconds, 0 when unknown.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Enclosure getEnclosure() {
        return enclosure;
    }

    public void setEnclosure(Enclosure enclosure) {
        this.enclosure = enclosure;
    }
}
