/*
 * Returns a new, empty PlaybackErrorEvent.Builder from Android media metrics for reporting
 * playback errors.
 */
package unnamed;

import android.media.metrics.PlaybackErrorEvent;

public abstract class PlaybackErrorEventBuilderFactory {
    public static PlaybackErrorEvent.Builder newPlaybackErrorEventBuilder() {
        return new PlaybackErrorEvent.Builder();
    }
}
