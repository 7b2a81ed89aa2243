/*
 * Stand-in for the native media library (libmediaksjni_cp and its ffmpeg libraries, which com.valreVel.media.Native
 * loads and this machine lacks) behind DTMediaMetadataRetriever's native methods. Under Robolectric (the host here)
 * the native methods of DTMediaMetadataRetriever are routed to this shadow (src/test/resources/robolectric.properties);
 * the tags are read with the served jaudiotagger and handed back under the keys the native reader gives (ffmpeg's
 * names: codec_audio "mp3", "aac", "flac", ...). Video frames are not decoded (no renderer): getFrameAtTime gives null.
 */
package device;

import com.valreVel.media.DTMediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.exceptions.CannotReadVideoException;
import org.jaudiotagger.audio.mp4.Mp4AtomTree;
import org.jaudiotagger.audio.mp4.Mp4TagReader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

@Implements(DTMediaMetadataRetriever.class)
public class ShadowDTMediaMetadataRetriever {

    private final Map<String, String> metadata = new HashMap<>();
    private byte[] picture;

    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** The class's static set-up as it runs with the native library loaded (this stand-in). */
    @Implementation
    protected static void __staticInitializer__() {
        nativeInitialize();
        DTMediaMetadataRetriever.icuInitialized = false;
    }

    @Implementation
    protected static void nativeInitialize() {
    }

    @Implementation
    protected static void nativeSetIcuDir(String icuDir) {
    }

    @Implementation
    protected long nativeCreate() {
        return 1;
    }

    @Implementation
    protected void nativeDispose() {
    }

    @Implementation
    protected void nativeSetDataSource(String path, String headers) {
        metadata.clear();
        picture = null;
        File file = new File(path);
        if (!file.isFile()) {
            throw new IllegalStateException("no such file: " + path);
        }
        Tag tag;
        try {
            AudioFile audio = AudioFileIO.read(file);
            AudioHeader header = audio.getAudioHeader();
            tag = audio.getTag();
            metadata.put("codec_audio", codecName(header.getEncodingType()));
            metadata.put("mimetype", mimeType(extension(file)));
            metadata.put("duration", Long.toString(Math.round(header.getPreciseTrackLength() * 1000)));
        } catch (CannotReadVideoException e) {
            tag = readVideo(file);
        } catch (Exception e) {
            throw new IllegalStateException("setDataSource failed: " + e.getMessage());
        }
        metadata.put("size", Long.toString(file.length()));
        if (tag != null) {
            put(tag, FieldKey.TITLE, "title");
            put(tag, FieldKey.ARTIST, "artist");
            put(tag, FieldKey.ALBUM, "album");
            put(tag, FieldKey.ALBUM_ARTIST, "album_artist");
            put(tag, FieldKey.GENRE, "genre");
            put(tag, FieldKey.COMPOSER, "composer");
            put(tag, FieldKey.YEAR, "date");
            putNumber(tag, FieldKey.TRACK, FieldKey.TRACK_TOTAL, "track");
            putNumber(tag, FieldKey.DISC_NO, FieldKey.DISC_TOTAL, "disc");
            put(tag, FieldKey.IS_COMPILATION, "compilation");
            Artwork artwork = tag.getFirstArtwork();
            if (artwork != null) {
                picture = artwork.getBinaryData();
            }
        }
    }

    @Implementation
    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    @Implementation
    public byte[] getEmbeddedPicture() {
        return picture;
    }

    @Implementation
    public byte[] getFrameAtTime(long timeUs) {
        return null;
    }

    /** An MP4 with a video track: its handlers and sample entries are read from the moov box. */
    private Tag readVideo(File file) {
        try {
            ByteBuffer moov = new Mp4AtomTree(file, false).getMoovBuffer();
            String boxes = new String(moov.array(), moov.arrayOffset(), moov.limit(), StandardCharsets.ISO_8859_1);
            metadata.put("mimetype", "video/mp4");
            if (boxes.contains("vide")) {
                metadata.put("has_video", "1");
            }
            if (boxes.contains("mp4a")) {
                metadata.put("codec_audio", "aac");
            } else if (boxes.contains("alac")) {
                metadata.put("codec_audio", "alac");
            }
            int mvhd = boxes.indexOf("mvhd");
            if (mvhd != -1) {
                ByteBuffer b = moov.duplicate();
                int at = mvhd + 4;
                boolean wide = b.get(at) == 1;
                long timescale = wide ? b.getInt(at + 20) & 0xffffffffL : b.getInt(at + 12) & 0xffffffffL;
                long duration = wide ? b.getLong(at + 24) : b.getInt(at + 16) & 0xffffffffL;
                if (timescale > 0) {
                    metadata.put("duration", Long.toString(duration * 1000 / timescale));
                }
            }
            return new Mp4TagReader().read(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException("setDataSource failed: " + e.getMessage());
        }
    }

    private void put(Tag tag, FieldKey field, String key) {
        try {
            String value = tag.getFirst(field);
            if (value != null && !value.isEmpty()) {
                metadata.put(key, value);
            }
        } catch (Exception ignored) {
            // a field the format does not hold
        }
    }

    /** "3" and total "12" give "3/12", as the native reader gives the tag. */
    private void putNumber(Tag tag, FieldKey number, FieldKey total, String key) {
        put(tag, number, key);
        String n = metadata.get(key);
        put(tag, total, key + "_total");
        String t = metadata.remove(key + "_total");
        if (n != null && t != null && !n.contains("/")) {
            metadata.put(key, n + "/" + t);
        }
    }

    private static String codecName(String encoding) {
        String e = encoding == null ? "" : encoding.toLowerCase(Locale.ROOT);
        if (e.contains("layer 3")) return "mp3";
        if (e.contains("layer 2")) return "mp2";
        if (e.contains("alac") || e.contains("apple lossless")) return "alac";
        if (e.contains("aac")) return "aac";
        if (e.contains("flac")) return "flac";
        if (e.contains("opus")) return "opus";
        if (e.contains("vorbis")) return "vorbis";
        if (e.contains("wma")) return "wmav2";
        // jaudiotagger calls an AIFF's plain PCM "not compressed"
        if (e.contains("wav") || e.contains("pcm") || e.contains("aif") || e.contains("not compressed")) return "pcm_s16le";
        return e;
    }

    private static String mimeType(String extension) {
        switch (extension) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "m4b": case "mp4": return "audio/mp4";
            case "flac": return "audio/flac";
            case "ogg": case "oga": case "opus": return "audio/ogg";
            case "wav": return "audio/wav";
            case "aif": case "aiff": case "aifc": return "audio/aiff";
            case "wma": return "audio/x-ms-wma";
            default: return "audio/" + extension;
        }
    }

    private static String extension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot == -1 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
