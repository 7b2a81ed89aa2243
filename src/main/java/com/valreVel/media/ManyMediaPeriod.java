package com.valreVel.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.ParserException;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.util.ConditionVariable;
import androidx.media3.common.util.MediaFormatUtil;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSpec;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.LoadingInfo;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.source.SampleQueue;
import androidx.media3.exoplayer.source.SampleStream;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.Loader;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A period whose samples come from the native extractor (DTMediaExtractor). The extractor runs on
 * a Loader thread and writes into one SampleQueue per track. After every bufferSize bytes the load
 * waits until the player asks for more.
 */
@UnstableApi
public final class ManyMediaPeriod implements MediaPeriod, Loader.Callback<ManyMediaPeriod.ExtractingLoadable> {

    /**
     * Receives the duration, and whether the stream is seekable or live, once it is known.
     */
    public interface Listener {
        void onSourceInfoRefreshed(long durationUs, boolean seekable, boolean live);
    }

    private final Context context;
    private final Uri uri;
    private final Map headers;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private final Listener listener;
    private final Allocator allocator;
    private final int bufferSize;

    private final Loader loader = new Loader("ManyMediaPeriod");
    private final ConditionVariable loadCondition = new ConditionVariable();
    private final Handler handler = Util.createHandlerForCurrentLooper();

    @Nullable private Callback callback;
    private volatile SampleQueue[] sampleQueues = new SampleQueue[0];
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private boolean[] trackEnabled = new boolean[0];
    private int enabledTrackCount;
    private boolean prepared;
    private boolean released;
    private boolean loadingFinished;
    private long durationUs = C.TIME_UNSET;
    private boolean seekable;
    private long lastSeekPositionUs;
    private long pendingResetPositionUs = C.TIME_UNSET;

    public ManyMediaPeriod(Context context, Uri uri, Map headers, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
            MediaSourceEventListener.EventDispatcher eventDispatcher, Listener listener, Allocator allocator,
            @Nullable String customCacheKey, int bufferSize, long imageDurationUs) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.eventDispatcher = eventDispatcher;
        this.listener = listener;
        this.allocator = allocator;
        this.bufferSize = bufferSize;
    }

    public void release() {
        for (SampleQueue sampleQueue : sampleQueues) {
            sampleQueue.release();
        }
        loader.release();
        handler.removeCallbacksAndMessages(null);
        callback = null;
        released = true;
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        this.callback = callback;
        pendingResetPositionUs = positionUs;
        loadCondition.open();
        startLoading();
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        loader.maybeThrowError();
        if (loadingFinished && !prepared) {
            throw ParserException.createForMalformedContainer("Loading finished before preparation is complete.", null);
        }
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long selectTracks(ExoTrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
            boolean[] streamResetFlags, long positionUs) {
        for (int i = 0; i < selections.length; i++) {
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                trackEnabled[((ManySampleStream) streams[i]).track] = false;
                enabledTrackCount--;
                streams[i] = null;
            }
        }
        boolean seekRequired = false;
        for (int i = 0; i < selections.length; i++) {
            if (streams[i] == null && selections[i] != null) {
                int track = trackGroups.indexOf(selections[i].getTrackGroup());
                trackEnabled[track] = true;
                enabledTrackCount++;
                streams[i] = new ManySampleStream(track);
                streamResetFlags[i] = true;
                if (!seekRequired) {
                    SampleQueue sampleQueue = sampleQueues[track];
                    seekRequired = !sampleQueue.seekTo(positionUs, true) && sampleQueue.getReadIndex() != 0;
                }
            }
        }
        if (enabledTrackCount == 0) {
            if (loader.isLoading()) {
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.discardToEnd();
                }
                loader.cancelLoading();
            } else {
                for (SampleQueue sampleQueue : sampleQueues) {
                    sampleQueue.reset();
                }
            }
        } else if (seekRequired) {
            positionUs = seekToUs(positionUs);
            for (int i = 0; i < streams.length; i++) {
                if (streams[i] != null) {
                    streamResetFlags[i] = true;
                }
            }
        }
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
        for (int i = 0; i < sampleQueues.length; i++) {
            sampleQueues[i].discardTo(positionUs, toKeyframe, trackEnabled[i]);
        }
    }

    @Override
    public long readDiscontinuity() {
        return C.TIME_UNSET;
    }

    @Override
    public long seekToUs(long positionUs) {
        lastSeekPositionUs = positionUs;
        if (pendingResetPositionUs != C.TIME_UNSET) {
            pendingResetPositionUs = positionUs;
            return positionUs;
        }
        // A seek inside the buffered samples of every track needs no new load.
        boolean inBuffer = true;
        for (SampleQueue sampleQueue : sampleQueues) {
            if (!sampleQueue.seekTo(positionUs, false)) {
                inBuffer = false;
            }
        }
        if (inBuffer) {
            return positionUs;
        }
        pendingResetPositionUs = positionUs;
        loadingFinished = false;
        if (loader.isLoading()) {
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.discardToEnd();
            }
            loader.cancelLoading();
        } else {
            loader.clearFatalError();
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.reset();
            }
        }
        return positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        if (loadingFinished || enabledTrackCount == 0) {
            return C.TIME_END_OF_SOURCE;
        }
        if (pendingResetPositionUs != C.TIME_UNSET) {
            return pendingResetPositionUs;
        }
        long largestQueuedTimestampUs = Long.MIN_VALUE;
        for (int i = 0; i < sampleQueues.length; i++) {
            if (trackEnabled[i]) {
                largestQueuedTimestampUs = Math.max(largestQueuedTimestampUs, sampleQueues[i].getLargestQueuedTimestampUs());
            }
        }
        return largestQueuedTimestampUs == Long.MIN_VALUE ? lastSeekPositionUs : largestQueuedTimestampUs;
    }

    @Override
    public long getNextLoadPositionUs() {
        return getBufferedPositionUs();
    }

    @Override
    public boolean continueLoading(LoadingInfo loadingInfo) {
        if (loadingFinished || loader.hasFatalError() || (prepared && enabledTrackCount == 0)) {
            return false;
        }
        boolean continuedLoading = loadCondition.open();
        if (!loader.isLoading()) {
            startLoading();
            continuedLoading = true;
        }
        return continuedLoading;
    }

    @Override
    public boolean isLoading() {
        return loader.isLoading() && loadCondition.isOpen();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    private void startLoading() {
        long positionUs = pendingResetPositionUs != C.TIME_UNSET ? pendingResetPositionUs : 0;
        pendingResetPositionUs = C.TIME_UNSET;
        loadingFinished = false;
        ExtractingLoadable loadable = new ExtractingLoadable(positionUs);
        long elapsedRealtimeMs = loader.startLoading(loadable, this,
                loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA));
        eventDispatcher.loadStarted(new LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, elapsedRealtimeMs),
                C.DATA_TYPE_MEDIA);
    }

    private void onTracksRead(Format[] formats, long durationUs) {
        if (released) {
            return;
        }
        TrackGroup[] groups = new TrackGroup[formats.length];
        for (int i = 0; i < formats.length; i++) {
            groups[i] = new TrackGroup(Integer.toString(i), formats[i]);
        }
        trackGroups = new TrackGroupArray(groups);
        trackEnabled = new boolean[formats.length];
        this.durationUs = durationUs;
        seekable = durationUs != C.TIME_UNSET;
        prepared = true;
        listener.onSourceInfoRefreshed(durationUs, seekable, false);
        callback.onPrepared(this);
    }

    private LoadEventInfo loadEventInfo(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
        return new LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, uri, java.util.Collections.emptyMap(),
                elapsedRealtimeMs, loadDurationMs, loadable.bytesLoaded);
    }

    @Override
    public void onLoadCompleted(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
        loadingFinished = true;
        // Without a duration from the extractor, the end of the last sample read stands for it.
        if (durationUs == C.TIME_UNSET) {
            long largestQueuedTimestampUs = Long.MIN_VALUE;
            for (SampleQueue sampleQueue : sampleQueues) {
                largestQueuedTimestampUs = Math.max(largestQueuedTimestampUs, sampleQueue.getLargestQueuedTimestampUs());
            }
            if (largestQueuedTimestampUs != Long.MIN_VALUE) {
                durationUs = largestQueuedTimestampUs;
                listener.onSourceInfoRefreshed(durationUs, seekable, false);
            }
        }
        eventDispatcher.loadCompleted(loadEventInfo(loadable, elapsedRealtimeMs, loadDurationMs), C.DATA_TYPE_MEDIA);
        if (callback != null) {
            callback.onContinueLoadingRequested(this);
        }
    }

    @Override
    public void onLoadCanceled(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        eventDispatcher.loadCanceled(loadEventInfo(loadable, elapsedRealtimeMs, loadDurationMs), C.DATA_TYPE_MEDIA);
        if (!released) {
            for (SampleQueue sampleQueue : sampleQueues) {
                sampleQueue.reset();
            }
            if (enabledTrackCount > 0 && callback != null) {
                callback.onContinueLoadingRequested(this);
            }
        }
    }

    @Override
    public Loader.LoadErrorAction onLoadError(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
            IOException error, int errorCount) {
        LoadEventInfo loadEventInfo = loadEventInfo(loadable, elapsedRealtimeMs, loadDurationMs);
        long retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(
                loadEventInfo, new MediaLoadData(C.DATA_TYPE_MEDIA), error, errorCount));
        Loader.LoadErrorAction action = retryDelayMs == C.TIME_UNSET
                ? Loader.DONT_RETRY_FATAL : Loader.createRetryAction(false, retryDelayMs);
        eventDispatcher.loadError(loadEventInfo, C.DATA_TYPE_MEDIA, error, !action.isRetry());
        return action;
    }

    private final class ManySampleStream implements SampleStream {

        final int track;

        ManySampleStream(int track) {
            this.track = track;
        }

        @Override
        public boolean isReady() {
            return pendingResetPositionUs == C.TIME_UNSET && sampleQueues[track].isReady(loadingFinished);
        }

        @Override
        public void maybeThrowError() throws IOException {
            loader.maybeThrowError();
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
            if (pendingResetPositionUs != C.TIME_UNSET) {
                return C.RESULT_NOTHING_READ;
            }
            return sampleQueues[track].read(formatHolder, buffer, readFlags, loadingFinished);
        }

        @Override
        public int skipData(long positionUs) {
            if (pendingResetPositionUs != C.TIME_UNSET) {
                return 0;
            }
            SampleQueue sampleQueue = sampleQueues[track];
            int skipCount = sampleQueue.getSkipCount(positionUs, loadingFinished);
            sampleQueue.skip(skipCount);
            return skipCount;
        }
    }

    /**
     * Opens the extractor, reads the track formats on the first load, then reads samples from
     * positionUs on. A retry after an error resumes after the last sample written.
     */
    final class ExtractingLoadable implements Loader.Loadable {

        final long loadTaskId = LoadEventInfo.getNewId();
        final DataSpec dataSpec;
        private final long positionUs;
        private long lastSampleTimeUs = C.TIME_UNSET;
        private volatile boolean loadCanceled;
        volatile long bytesLoaded;

        ExtractingLoadable(long positionUs) {
            this.positionUs = positionUs;
            dataSpec = new DataSpec.Builder().setUri(uri).setPosition(0).build();
        }

        @Override
        public void cancelLoad() {
            loadCanceled = true;
        }

        @Override
        public void load() throws IOException {
            DTMediaExtractor extractor = new DTMediaExtractor();
            try {
                extractor.setDataSource(context, uri, headers);
                if (sampleQueues.length == 0) {
                    int trackCount = extractor.getTrackCount();
                    Format[] formats = new Format[trackCount];
                    SampleQueue[] queues = new SampleQueue[trackCount];
                    long trackDurationUs = C.TIME_UNSET;
                    for (int i = 0; i < trackCount; i++) {
                        MediaFormat mediaFormat = extractor.getTrackFormat(i);
                        formats[i] = MediaFormatUtil.createFormatFromMediaFormat(mediaFormat);
                        if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                            trackDurationUs = Math.max(trackDurationUs, mediaFormat.getLong(MediaFormat.KEY_DURATION));
                        }
                        queues[i] = SampleQueue.createWithoutDrm(allocator);
                        queues[i].format(formats[i]);
                    }
                    sampleQueues = queues;
                    final long tracksDurationUs = trackDurationUs;
                    handler.post(() -> onTracksRead(formats, tracksDurationUs));
                }
                long skipUntilUs = lastSampleTimeUs;
                long startUs = lastSampleTimeUs != C.TIME_UNSET ? lastSampleTimeUs : positionUs;
                if (skipUntilUs != C.TIME_UNSET) {
                    // A track with nothing written yet resumes from positionUs.
                    for (SampleQueue queue : sampleQueues) {
                        long queuedUs = queue.getLargestQueuedTimestampUs();
                        startUs = Math.min(startUs, queuedUs != Long.MIN_VALUE ? queuedUs : positionUs);
                    }
                }
                if (startUs > 0) {
                    extractor.seekTo(startUs);
                }
                ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);
                byte[] data = new byte[bufferSize];
                ParsableByteArray sampleData = new ParsableByteArray();
                DTMediaExtractor.SampleInfo sampleInfo = new DTMediaExtractor.SampleInfo();
                long bytesSinceCheck = 0;
                while (!loadCanceled) {
                    buffer.clear();
                    if (!extractor.readSample(buffer, sampleInfo)) {
                        break;
                    }
                    int size = buffer.position() != 0 ? buffer.position() : buffer.limit();
                    int track = sampleInfo.getIndex();
                    long timeUs = sampleInfo.getTime();
                    if (track < 0 || track >= sampleQueues.length
                            || (skipUntilUs != C.TIME_UNSET
                                    && timeUs <= sampleQueues[track].getLargestQueuedTimestampUs())) {
                        continue;
                    }
                    buffer.position(0);
                    buffer.limit(size);
                    buffer.get(data, 0, size);
                    sampleData.reset(data, size);
                    SampleQueue sampleQueue = sampleQueues[track];
                    sampleQueue.sampleData(sampleData, size);
                    int flags = (sampleInfo.getFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? C.BUFFER_FLAG_KEY_FRAME : 0;
                    sampleQueue.sampleMetadata(timeUs, flags, size, 0, null);
                    lastSampleTimeUs = timeUs;
                    bytesLoaded += size;
                    bytesSinceCheck += size;
                    // Waits until continueLoading opens the condition again.
                    if (bytesSinceCheck >= bufferSize) {
                        bytesSinceCheck = 0;
                        loadCondition.close();
                        handler.post(() -> {
                            if (!released && callback != null) {
                                callback.onContinueLoadingRequested(ManyMediaPeriod.this);
                            }
                        });
                        try {
                            loadCondition.block();
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                }
            } finally {
                extractor.release();
            }
        }
    }
}
