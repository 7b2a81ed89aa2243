package com.valreVel.playback;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.start.Launcher;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Job 16 for the types the player reads with its own extractor and decoder (ManyMediaSource): a WAV and an AIFF song
 * of an album play in turn from the album screen; a WAV that can no longer be read is skipped with the player's error.
 */
@RunWith(RobolectricTestRunner.class)
public class WavAiffTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void wavAndAiffSongsPlayInTurnAndAnUnreadableWavIsSkipped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File album = new File(Environment.getExternalStorageDirectory(), "Music/Studio Takes");
        album.mkdirs();
        song(new File(album, "1.wav"), AudioFileFormat.Type.WAVE, "Attic Demo", 22050, 1);
        song(new File(album, "2.wav"), AudioFileFormat.Type.WAVE, "Basement Take", 44100, 2);
        song(new File(album, "3.aiff"), AudioFileFormat.Type.AIFF, "Cellar Mix", 44100, 2);
        Device.boot(app);
        BasePlayerActivity home = Device.start(app, Launcher.launcherIntent(app));
        // After the import the second song's file is damaged: its bytes are no WAV any more.
        Files.write(new File(album, "2.wav").toPath(), new byte[4096]);

        List<Integer> states = new ArrayList<>();
        home.mediaController.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
        Device.tapRow(home, "AlbumsFragment", "Studio Takes");
        Device.tapRow(home, "AlbumFragment", "Attic Demo");
        AudioPlayerService service = Device.player.get();
        Device.waitFor("WAV playing", () -> "Attic Demo".equals(Device.playingTitle()) && service.getCurrentPosition() > 300);
        // At its end the damaged song fails and is skipped; the AIFF plays.
        Device.waitFor("AIFF playing", () -> "Cellar Mix".equals(Device.playingTitle()) && service.getCurrentPosition() > 300);
        assertEquals(2, home.getArrayPlayQueue().getCurrentPos());
        assertEquals(states.toString(), 1, states.stream().filter(s -> s == PlaybackStateCompat.STATE_ERROR).count());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, Device.sessionState());
    }

    @Test
    public void theWavDecoderStopsWithThePlayer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File album = new File(Environment.getExternalStorageDirectory(), "Music/Studio Takes");
        album.mkdirs();
        song(new File(album, "1.wav"), AudioFileFormat.Type.WAVE, "Attic Demo", 44100, 2);
        long before = decoderThreads();
        Device.boot(app);
        Device.playAlbum(app, "Studio Takes");
        AudioPlayerService service = Device.player.get();
        Device.waitFor("WAV playing", () -> "Attic Demo".equals(Device.playingTitle()) && service.getCurrentPosition() > 300);
        assertEquals(before + 1, decoderThreads());
        // Android ends the player service; its player and the decoder with it are released.
        Device.shutdown();
        Device.waitFor("decoder thread ended", () -> decoderThreads() == before);
    }

    /** The running worker threads of the player's own decoder (ManyMediaCodec). */
    private static long decoderThreads() {
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(e -> e.getKey().isAlive() && java.util.Arrays.stream(e.getValue())
                        .anyMatch(f -> f.getClassName().startsWith("com.valreVel.media.ManyMediaCodec$")))
                .count();
    }

    /** A song of one second (a tone) with its title, artist and album tags. */
    private static void song(File file, AudioFileFormat.Type type, String title, int rate, int channels) throws Exception {
        AudioFormat format = new AudioFormat(rate, 16, channels, true, type == AudioFileFormat.Type.AIFF);
        byte[] pcm = new byte[rate * format.getFrameSize()];
        for (int i = 0; i < pcm.length / 2; i++) {
            short s = (short) (8000 * Math.sin(i * 0.05));
            pcm[2 * i + (format.isBigEndian() ? 1 : 0)] = (byte) s;
            pcm[2 * i + (format.isBigEndian() ? 0 : 1)] = (byte) (s >> 8);
        }
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, rate), type, file);
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, "Ida Lund");
        tag.setField(FieldKey.ALBUM, "Studio Takes");
        audio.commit();
    }
}
