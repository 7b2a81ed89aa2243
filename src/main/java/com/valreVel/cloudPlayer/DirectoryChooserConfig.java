package com.valreVel.cloudPlayer;

import android.os.Parcelable;

/**
 * Parcelable, so a configuration can be passed inside an Intent or Bundle.
 */
public abstract class DirectoryChooserConfig implements Parcelable {
    /**
     * Creates a configuration Builder with default values
     *
     * @return The builder
     */
    public static DirectoryChooserConfigImpl create() {
        // Starts with an empty title, hidden entries off and directory creation off; callers
        // override the values they need on the returned builder.
        return new DirectoryChooserConfigBuilder()
                .title("")
                .showHidden(false)
                .allowNewDirectory(false);
    }

    /**
     * Which directory to start from
     */
    abstract String getInitialDirectory();

    /**
     * Whether to show hidden files/folders or not
     *
     * Default is false
     */
    abstract boolean isShowHidden();

    /**
     * Whether the user is allowed to create a new directory or not
     *
     * Default is false
     */
    abstract boolean isAllowNewDirectory();

    /**
     * Optional alternative title
     */
    abstract String getTitle();
}
