/*
 * Abstract player contract over PlaylistItem. It covers queueing and loading items, play and pause
 * with their state queries, lookup by session id, removal and release. onPlaybackEnded is an empty
 * hook that subclasses may override.
 */
package com.valreVel.media.routing;

public abstract class Player {

    public interface Callback {
    }

    public abstract void release();

    public void onPlaybackEnded() {
    }

    public abstract PlaylistItem findItem(String sessionId);

    public abstract void enqueue(PlaylistItem item);

    public abstract void load(PlaylistItem item);
    public abstract void loadWithAutoplay(PlaylistItem item, boolean autoplay);

    public abstract boolean isPaused();
    public abstract boolean isPlaying();

    public abstract void play();
    public abstract void pause();

    public abstract void removeItem(PlaylistItem item);

}
