package com.valreVel.upnp;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

/**
 * A place a video or a song plays: the device itself ("Local"), a UPnP renderer ("UPnP") or an
 * AirPlay receiver ("Airplay"). A renderer is known by its type and uuid; times are in ms.
 */
public interface MediaRenderer {

    /**
     * What a renderer reports to the one playing on it.
     */
    public interface Callbacks {
        void metadataChanged();

        void trackEnded();

        void playStateChanged(boolean playing);

        /**
         * The renderer reported an error; null when it gave no message.
         */
        default void errorOccurred(String message) {
        }
    }

    public interface PhotoCallbacks {
        void photoTransferComplete();
    }

    /**
     * Type and uuid of a renderer, the key MediaRendererManager keeps it under.
     */
    public static class Id {
        public final String type;
        public final String uuid;

        public Id(String type, String uuid) {
            this.type = type;
            this.uuid = uuid;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Id))
                return false;
            Id other = (Id) o;
            return equal(type, other.type) && equal(uuid, other.uuid);
        }

        private static boolean equal(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }

        @Override
        public int hashCode() {
            return (type + "|" + uuid).hashCode();
        }

        @Override
        public String toString() {
            return type + "|" + uuid;
        }
    }

    Id getId();
    String getUUID();
    String getName();
    String getType();
    Drawable getIcon();

    void activate(Context context, Callbacks cb);
    void deactivate();
    boolean isInitialized();

    void setDataSource(Context context, String path);
    void setDataSource(Context context, String path, long startOffset);
    String getDataSource();

    void start();
    void pause();
    void stop();
    boolean isPlaying();
    long seek(long position);
    boolean canSeek();
    long duration();
    long position();

    boolean supportsMimeType(String mimeType);
    void showPhoto(Context context, String path, PhotoCallbacks cb);

    /**
     * Keeps a state variable the renderer reported (UPnP renderers act on some of them).
     */
    void putState(String name, String value);
    String getState(String name);

    /**
     * What renderers share: their name, type, uuid, icon, reported state and the callbacks of the
     * one playing on them while active.
     */
    public static abstract class Base implements MediaRenderer {
        private final String uuid;
        private final String name;
        private final String type;
        private final HashMap<String, String> state = new HashMap<String, String>();
        public Drawable icon = null;
        protected Context mContext = null;
        protected Callbacks mCallbacks = NO_CALLBACKS;

        private static final Callbacks NO_CALLBACKS = new Callbacks() {
            public void metadataChanged() {}
            public void trackEnded() {}
            public void playStateChanged(boolean playing) {}
        };

        public Base(String uuid, String name, String type) {
            this.uuid = uuid;
            this.name = name;
            this.type = type;
        }

        public Id getId() {
            return new Id(type, uuid);
        }

        public String getUUID() {
            return uuid;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public Drawable getIcon() {
            return icon;
        }

        public void activate(Context context, Callbacks cb) {
            mContext = context;
            mCallbacks = cb != null ? cb : NO_CALLBACKS;
        }

        public void deactivate() {
            mCallbacks = NO_CALLBACKS;
        }

        public boolean isInitialized() {
            return true;
        }

        public void setDataSource(Context context, String path) {
            setDataSource(context, path, 0);
        }

        /**
         * Renderers that start at an offset themselves override this; the others load the path
         * and seek.
         */
        public void setDataSource(Context context, String path, long startOffset) {
            setDataSource(context, path);
            if (startOffset > 0)
                seek(startOffset);
        }

        public String getDataSource() {
            return null;
        }

        public boolean canSeek() {
            return true;
        }

        public boolean supportsMimeType(String mimeType) {
            return false;
        }

        public void showPhoto(Context context, String path, PhotoCallbacks cb) {
        }

        public synchronized void putState(String name, String value) {
            state.put(name, value);
        }

        public synchronized String getState(String name) {
            return state.get(name);
        }

        @Override
        public String toString() {
            return type + " " + name + " (" + uuid + ")";
        }
    }
}
