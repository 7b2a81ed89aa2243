/*
 * Returns a TrackChangeEvent.Builder seeded with the given track state constant.
 */
package unnamed;

import android.media.metrics.TrackChangeEvent;

public abstract class TrackChangeEventBuilderFactory {
    public static TrackChangeEvent.Builder newTrackChangeEventBuilder(int trackState) {
        return new TrackChangeEvent.Builder(trackState);
    }
}
