/*
 * Stand-in for the native decoder (libmediaksjni_cp and its ffmpeg libraries, which com.valreVel.media.Native loads and
 * this machine lacks) behind ManyMediaCodec's native methods. Under Robolectric (the host here) they are routed to this
 * shadow (src/test/resources/robolectric.properties), and the class's static set-up runs as with the library loaded,
 * so the player's codec selection (DTMediaCodecUtil) offers ManyMediaCodec for audio/x-cp-many. It decodes the PCM
 * codecs that ShadowDTMediaExtractor names in a track's codec data (csd-0: pcm_s16le, pcm_s24be, pcm_u8, pcm_mulaw, ...)
 * with the JDK's javax.sound.sampled into 16-bit little-endian PCM at the channel count and sample rate that
 * ManyMediaCodec asks for. A track of another codec can't be configured: nativeConfigure throws.
 */
package device;

import android.media.MediaFormat;

import com.valreVel.media.ManyMediaCodec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Implements(ManyMediaCodec.class)
public class ShadowManyMediaCodec {

    @RealObject
    private ManyMediaCodec real;
    private AudioFormat input;
    private AudioFormat output;

    /** The class's static set-up as it runs with the native library loaded (this stand-in). */
    @Implementation
    protected static void __staticInitializer__() {
        nativeInitialize();
        ManyMediaCodec.initialized = true;
    }

    @Implementation
    protected static void nativeInitialize() {
    }

    @Implementation
    protected void nativeCreate() {
        ShadowDTMediaExtractor.set(real, "mNativeHandle", 1L);
    }

    @Implementation
    protected void nativeDispose() {
        ShadowDTMediaExtractor.set(real, "mNativeHandle", 0L);
    }

    @Implementation
    protected void nativeConfigure(MediaFormat format, int channelCount, int sampleRate) {
        ByteBuffer csd = format.getByteBuffer("csd-0");
        String codec = csd == null ? "" : StandardCharsets.US_ASCII.decode(csd.duplicate()).toString();
        input = pcmFormat(codec, format.getInteger(MediaFormat.KEY_SAMPLE_RATE), format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        output = new AudioFormat(sampleRate, 16, channelCount, true, false);
        if (input == null || !AudioSystem.isConversionSupported(output, input)) {
            throw new IllegalStateException("no decoder for " + format);
        }
    }

    /** Decodes the input's bytes (whole frames) into dst, which then holds the output from 0 to its limit. */
    @Implementation
    protected void nativeDecode(ByteBuffer src, ByteBuffer dst, boolean endOfStream) {
        byte[] in = new byte[src.remaining()];
        src.get(in);
        if (in.length > 0) {
            AudioInputStream samples = new AudioInputStream(new ByteArrayInputStream(in), input, in.length / input.getFrameSize());
            try (AudioInputStream decoded = AudioSystem.getAudioInputStream(output, samples)) {
                dst.put(decoded.readAllBytes());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        dst.flip();
    }

    @Implementation
    protected void nativeFlush() {
        // PCM keeps no state between samples
    }

    /** The samples of ffmpeg's PCM codec name (as ShadowDTMediaExtractor.codecName gives it), or null for another codec. */
    private static AudioFormat pcmFormat(String codec, float rate, int channels) {
        if (codec.equals("pcm_mulaw")) return new AudioFormat(AudioFormat.Encoding.ULAW, rate, 8, channels, channels, rate, false);
        if (codec.equals("pcm_alaw")) return new AudioFormat(AudioFormat.Encoding.ALAW, rate, 8, channels, channels, rate, false);
        if (!codec.matches("pcm_[suf](8|16|24|32|64)(le|be)?")) return null;
        AudioFormat.Encoding encoding = codec.charAt(4) == 'f' ? AudioFormat.Encoding.PCM_FLOAT
                : codec.charAt(4) == 'u' ? AudioFormat.Encoding.PCM_UNSIGNED : AudioFormat.Encoding.PCM_SIGNED;
        int bits = Integer.parseInt(codec.replaceAll("\\D", ""));
        return new AudioFormat(encoding, rate, bits, channels, bits / 8 * channels, rate, codec.endsWith("be"));
    }
}
