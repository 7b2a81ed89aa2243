package androidx.media3.exoplayer.audio;

import androidx.media3.common.audio.AudioProcessor;

import java.nio.ByteBuffer;

/**
 * Public face of the library's package-private {@link TrimmingAudioProcessor}, which trims the
 * encoder delay and padding frames; every call goes to the wrapped processor.
 */
public final class DTTrimmingAudioProcessor implements AudioProcessor {
    private final TrimmingAudioProcessor processor = new TrimmingAudioProcessor();

    public void setTrimFrameCount(int trimStartFrames, int trimEndFrames) {
        processor.setTrimFrameCount(trimStartFrames, trimEndFrames);
    }

    public void resetTrimmedFrameCount() {
        processor.resetTrimmedFrameCount();
    }

    public long getTrimmedFrameCount() {
        return processor.getTrimmedFrameCount();
    }

    @Override
    public long getDurationAfterProcessorApplied(long durationUs) {
        return processor.getDurationAfterProcessorApplied(durationUs);
    }

    @Override
    public AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledAudioFormatException {
        return processor.configure(inputAudioFormat);
    }

    @Override
    public boolean isActive() {
        return processor.isActive();
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        processor.queueInput(inputBuffer);
    }

    @Override
    public void queueEndOfStream() {
        processor.queueEndOfStream();
    }

    @Override
    public ByteBuffer getOutput() {
        return processor.getOutput();
    }

    @Override
    public boolean isEnded() {
        return processor.isEnded();
    }

    @Override
    public void flush() {
        processor.flush();
    }

    @Override
    public void reset() {
        processor.reset();
    }
}
