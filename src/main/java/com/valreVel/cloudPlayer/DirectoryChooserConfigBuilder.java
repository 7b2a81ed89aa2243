package com.valreVel.cloudPlayer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds the values set on it and builds a parcelable DirectoryChooserConfig from them.
 */
final class DirectoryChooserConfigBuilder extends DirectoryChooserConfigImpl {
    private String initialDirectory = "";
    private boolean showHidden;
    private boolean allowNewDirectory;
    private String title = "";

    @Override
    public DirectoryChooserConfigImpl initialDirectory(String initialDirectory) {
        this.initialDirectory = initialDirectory;
        return this;
    }

    @Override
    public DirectoryChooserConfigImpl showHidden(boolean showHidden) {
        this.showHidden = showHidden;
        return this;
    }

    @Override
    public DirectoryChooserConfigImpl allowNewDirectory(boolean allowNewDirectory) {
        this.allowNewDirectory = allowNewDirectory;
        return this;
    }

    @Override
    public DirectoryChooserConfigImpl title(String title) {
        this.title = title;
        return this;
    }

    @Override
    public DirectoryChooserConfig build() {
        return new Config(initialDirectory, showHidden, allowNewDirectory, title);
    }

    static final class Config extends DirectoryChooserConfig {
        private final String initialDirectory;
        private final boolean showHidden;
        private final boolean allowNewDirectory;
        private final String title;

        Config(String initialDirectory, boolean showHidden, boolean allowNewDirectory, String title) {
            this.initialDirectory = initialDirectory;
            this.showHidden = showHidden;
            this.allowNewDirectory = allowNewDirectory;
            this.title = title;
        }

        @Override
        String getInitialDirectory() {
            return initialDirectory;
        }

        @Override
        boolean isShowHidden() {
            return showHidden;
        }

        @Override
        boolean isAllowNewDirectory() {
            return allowNewDirectory;
        }

        @Override
        String getTitle() {
            return title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(initialDirectory);
            dest.writeInt(showHidden ? 1 : 0);
            dest.writeInt(allowNewDirectory ? 1 : 0);
            dest.writeString(title);
        }

        public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
            @Override
            public Config createFromParcel(Parcel in) {
                return new Config(in.readString(), in.readInt() != 0, in.readInt() != 0, in.readString());
            }

            @Override
            public Config[] newArray(int size) {
                return new Config[size];
            }
        };
    }
}
