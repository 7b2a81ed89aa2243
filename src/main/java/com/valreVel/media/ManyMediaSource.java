/*
 * A Media3 media source for one media item that publishes a single-period timeline and gives the
 * actual loading to ManyMediaPeriod. prepareSourceInternal first publishes a timeline marked as a
 * placeholder with an unset duration. Each period later reports the real duration, seekability and
 * live state through onSourceInfoRefreshed, which replaces the placeholder with a real timeline.
 * createPeriod reads the URI, cache key and image duration from the current item and passes the
 * shared headers, error policy and buffer size to every period. mediaItem is read and replaced
 * under the instance lock, so updateMediaItem and getMediaItem may run on different threads.
 */
package com.valreVel.media;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.SinglePeriodTimeline;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.util.Map;

@UnstableApi
public final class ManyMediaSource extends BaseMediaSource implements ManyMediaPeriod.Listener {

    public final Context context;
    public MediaItem mediaItem;
    public Map headers;
    public final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    public final int bufferSize;

    public long durationUs;
    public boolean placeholder;
    public boolean seekable, live;
    public TransferListener transferListener;

    public ManyMediaSource(Context context, MediaItem mediaItem, Map headers) {
        // The defaults are Media3's standard load error policy and a buffer of 1024 * 1024 =
        // 1048576 bytes.
        this(context, mediaItem, headers, new DefaultLoadErrorHandlingPolicy(), 1024 * 1024);
    }

    public ManyMediaSource(Context context, MediaItem mediaItem, Map headers, LoadErrorHandlingPolicy loadErrorHandlingPolicy, int bufferSize) {
        this.context = context;
        this.mediaItem = mediaItem;
        this.headers = headers;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.bufferSize = bufferSize;
        // Starting as a placeholder with an unset duration makes the first published timeline a
        // placeholder until a period reports real values.
        placeholder = true;
        durationUs = C.TIME_UNSET;
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        ((ManyMediaPeriod) mediaPeriod).release();
    }

    @Override
    public synchronized void updateMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }

    @Override
    public void onSourceInfoRefreshed(long durationUs, boolean seekable, boolean live) {
        // An unset duration from the period keeps the last known one. For example, with 5000000 us
        // already known, a report of TIME_UNSET plus a seekability change still publishes 5000000
        // us.
        if(durationUs == C.TIME_UNSET) durationUs = this.durationUs;
        // Once real info exists, identical reports are dropped, so the timeline is not
        // republished. The first real report always passes this check because placeholder is still
        // true.
        if(!placeholder && this.durationUs == durationUs && this.seekable == seekable && this.live == live) {
            return;
        }

        this.durationUs = durationUs;
        this.seekable = seekable;
        this.live = live;
        placeholder = false;
        notifySourceInfoRefreshed();
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() {

    }

    @Override
    public void prepareSourceInternal(TransferListener mediaTransferListener) {
        this.transferListener = mediaTransferListener;
        // Publishing the placeholder timeline right away lets the player create a period before
        // any source info is known.
        notifySourceInfoRefreshed();
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId mediaPeriodId, Allocator allocator, long startPositionUs) {
        MediaItem.LocalConfiguration localConfiguration = getLocalConfiguration();
        // The item's image duration is converted from milliseconds to microseconds for the period.
        return new ManyMediaPeriod(context, localConfiguration.uri, headers, loadErrorHandlingPolicy, createEventDispatcher(mediaPeriodId), this, allocator, localConfiguration.customCacheKey, bufferSize, Util.msToUs(localConfiguration.imageDurationMs));
    }

    @Override
    public synchronized MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    public void releaseSourceInternal() {
    }

    public final MediaItem.LocalConfiguration getLocalConfiguration() {
        // Throws if the current item has no local configuration, so an item without a URI cannot
        // produce a period.
        return Assertions.checkNotNull(getMediaItem().localConfiguration);
    }

    public final void notifySourceInfoRefreshed() {
        // The timeline is never dynamic and carries no manifest; seekable and live come from the
        // last refresh.
        Timeline timeline = new SinglePeriodTimeline(durationUs, seekable, false, live, null, getMediaItem());
        // Until real source info has arrived, the timeline is reported as a placeholder.
        if (placeholder) {
            timeline = new ForwardingTimeline(timeline) {
                @Override
                public Period getPeriod(int periodIndex, Period period, boolean setIds) {
                    super.getPeriod(periodIndex, period, setIds);
                    period.isPlaceholder = true;
                    return period;
                }

                @Override
                public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
                    super.getWindow(windowIndex, window, defaultPositionProjectionUs);
                    window.isPlaceholder = true;
                    return window;
                }
            };
        }

        // Each call replaces the previously published timeline.
        refreshSourceInfo(timeline);
    }
}
