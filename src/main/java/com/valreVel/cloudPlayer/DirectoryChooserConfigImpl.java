package com.valreVel.cloudPlayer;

/**
 * Builder of a DirectoryChooserConfig: each setter returns the builder, build() makes the config.
 */
public abstract class DirectoryChooserConfigImpl {
    public abstract DirectoryChooserConfigImpl initialDirectory(String initialDirectory);

    public abstract DirectoryChooserConfigImpl showHidden(boolean showHidden);

    public abstract DirectoryChooserConfigImpl allowNewDirectory(boolean allowNewDirectory);

    public abstract DirectoryChooserConfigImpl title(String title);

    public abstract DirectoryChooserConfig build();
}
