package org.raltanix.rss;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

    private String title;
    private String description;
    private String image;
    private final List<RSSItem> items = new ArrayList<RSSItem>();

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
     * The feed's artwork address.
     */
    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public List<RSSItem> getItems() {
        return items;
    }

    public void addItem(RSSItem item) {
        items.add(item);
    }
}
