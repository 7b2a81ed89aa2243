/*
 * Stand-in for the native media library (libmediaksjni_cp and its ffmpeg libraries, which com.valreVel.media.Native
 * loads and this machine lacks) behind DTMediaExtractor's native methods, which ManyMediaPeriod reads its samples
 * through. Under Robolectric (the host here) they are routed to this shadow (src/test/resources/robolectric.properties).
 * WAV and AIFF files are read with the JDK's javax.sound.sampled; their one track is handed on as the native extractor
 * hands a track to the native decoder (ShadowManyMediaCodec): MIME type audio/x-cp-many, ffmpeg's codec name
 * (pcm_s16le, pcm_s16be, ...) as its codec data (csd-0), and samples of at most 4096 bytes of whole frames. Files of
 * other types can't be opened here: setDataSource throws, as the native side does for a file it can't read.
 */
package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.valreVel.media.DTMediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Implements(DTMediaExtractor.class)
public class ShadowDTMediaExtractor {

    /** The most bytes a sample holds, as ffmpeg's PCM demuxers read them. */
    private static final int SAMPLE_SIZE = 4096;

    @RealObject
    private DTMediaExtractor real;
    private File file;
    private AudioInputStream stream;
    /** The frame the next sample starts at. */
    private long frame;

    @Implementation
    protected long nativeCreate() {
        set(real, "mNativeHandle", 1L);
        return 1;
    }

    @Implementation
    protected void nativeDispose() {
        close();
        set(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected void nativeSetDataSource(String path, String headers) {
        file = new File(path);
        open(0);
    }

    @Implementation
    public int getTrackCount() {
        return stream == null ? 0 : 1;
    }

    @Implementation
    public MediaFormat getTrackFormat(int i) {
        AudioFormat f = stream.getFormat();
        MediaFormat format = MediaFormat.createAudioFormat("audio/x-cp-many", (int) f.getSampleRate(), f.getChannels());
        format.setByteBuffer("csd-0", ByteBuffer.wrap(codecName(f).getBytes(StandardCharsets.US_ASCII)));
        if (stream.getFrameLength() != AudioSystem.NOT_SPECIFIED) {
            format.setLong(MediaFormat.KEY_DURATION, (long) (stream.getFrameLength() * 1_000_000.0 / f.getSampleRate()));
        }
        return format;
    }

    @Implementation
    public boolean readSample(ByteBuffer dst, DTMediaExtractor.SampleInfo sampleInfo) {
        AudioFormat f = stream.getFormat();
        byte[] data = new byte[Math.min(dst.remaining(), SAMPLE_SIZE) / f.getFrameSize() * f.getFrameSize()];
        int n;
        try {
            n = stream.read(data);
        } catch (IOException e) {
            n = -1;
        }
        if (n <= 0) {
            return false;
        }
        dst.put(data, 0, n);
        set(sampleInfo, "index", 0);
        set(sampleInfo, "time", (long) (frame * 1_000_000.0 / f.getSampleRate()));
        set(sampleInfo, "flags", MediaExtractor.SAMPLE_FLAG_SYNC);
        frame += n / f.getFrameSize();
        return true;
    }

    @Implementation
    public void seekTo(long timeUs) {
        open((long) (timeUs * (double) stream.getFormat().getSampleRate() / 1_000_000));
    }

    /** Opens the file at frame from (the file's start: 0). */
    private void open(long from) {
        close();
        try {
            stream = AudioSystem.getAudioInputStream(file);
            long skip = from * stream.getFormat().getFrameSize();
            long skipped = 0;
            for (long s; skipped < skip && (s = stream.skip(skip - skipped)) > 0; ) {
                skipped += s;
            }
            frame = skipped / stream.getFormat().getFrameSize();
        } catch (Exception e) {
            stream = null;
            throw new IllegalStateException("setDataSource failed: " + e.getMessage());
        }
    }

    private void close() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // nothing was written
            }
            stream = null;
        }
    }

    /** ffmpeg's name for the codec of these samples: pcm_s16le, pcm_u8, pcm_f32be, pcm_mulaw, ... */
    static String codecName(AudioFormat f) {
        AudioFormat.Encoding e = f.getEncoding();
        if (AudioFormat.Encoding.ULAW.equals(e)) return "pcm_mulaw";
        if (AudioFormat.Encoding.ALAW.equals(e)) return "pcm_alaw";
        String kind = AudioFormat.Encoding.PCM_FLOAT.equals(e) ? "f" : AudioFormat.Encoding.PCM_UNSIGNED.equals(e) ? "u" : "s";
        int bits = f.getSampleSizeInBits();
        return "pcm_" + kind + bits + (bits > 8 ? (f.isBigEndian() ? "be" : "le") : "");
    }

    /** A field the native side writes (a handle, here and in ShadowManyMediaCodec; a sample's track, time and flags). */
    static void set(Object o, String name, Object value) {
        try {
            Field field = o.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
