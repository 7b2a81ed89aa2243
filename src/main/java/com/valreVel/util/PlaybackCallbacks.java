package com.valreVel.util;

/**
 * What a playback service is told when another sound takes the output from it (audio focus, a
 * phone call) and when it gets it back.
 */
public interface PlaybackCallbacks {
    /**
     * The output is back; playback paused by a passing loss may resume.
     */
    void onAudioFocusGain();

    /**
     * The output was taken: for a while (lostFocusKeepAlive), only turned down (duck), or for good
     * (both false).
     */
    void onAudioFocusChange(boolean lostFocusKeepAlive, boolean duck);
}
