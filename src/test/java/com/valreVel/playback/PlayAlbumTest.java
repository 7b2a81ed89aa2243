package com.valreVel.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.AudioPlayerService;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.start.Launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 16 from the start: the launcher's albums screen, an album picked, its songs, the first one played, the mini player and its queue shown. */
@RunWith(RobolectricTestRunner.class)
public class PlayAlbumTest {

    @After
    public void stopPlayer() {
        Device.shutdown();
    }

    @Test
    public void pickingAnAlbumPlaysItsFirstTrackAndTheMiniPlayerShowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.addNorthernSongs();
        Device.copyMedia("Music/Northern Songs/cover.jpg");
        Device.boot(app);
        BasePlayerActivity home = Device.start(app, Launcher.launcherIntent(app));
        // The album's folder holds cover.jpg: the songs have artwork once ArtworkService has taken it.
        Device.waitFor("artwork", () -> hasArtwork(app, "First Light"));
        Device.tapRow(home, "AlbumsFragment", "Northern Songs");
        Device.tapRow(home, "AlbumFragment", 0);
        Device.waitFor("playing", () -> Device.sessionState() == PlaybackStateCompat.STATE_PLAYING);
        AudioPlayerService service = Device.player.get();

        assertEquals("Northern Songs", String.valueOf(home.getTitle()));
        assertEquals("First Light", Device.playingTitle());
        assertEquals(3, home.getArrayPlayQueue().size());
        // ExoPlayer reads the file: the position moves on.
        Device.waitFor("position", () -> service.getCurrentPosition() > 300);

        // The mini player: shown, with the song's title and artist and a pause button.
        Device.waitFor("mini player", () -> "First Light".contentEquals(home.nowPlayingTitle.getText()));
        assertEquals("Anna Berg", String.valueOf(home.nowPlayingSubtitle.getText()));
        assertTrue(home.isPlayerVisible());
        assertTrue(home.nowPlayingTitle.isShown());
        assertTrue(home.isPlaying());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, home.mediaController.getPlaybackState().getState());

        // The screen drawn: the queue view shows the song's artwork.
        View screen = home.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(home.queueView.isShown());

        // Collapsed, the whole mini player shows at the bottom of the screen (after a layout pass, as
        // any change of the screen brings).
        View sheet = home.playerSheet;
        View parent = (View) sheet.getParent();
        sheet.requestLayout();
        Device.waitFor("laid out", () -> !sheet.isLayoutRequested());
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, home.bottomSheetBehavior.getState());
        assertEquals(parent.getHeight() - home.bottomSheetBehavior.getPeekHeight(), sheet.getTop());
        // Expanded, the sheet reaches up to the toolbar and shows the queue.
        home.setBottomSheetExpanded(true, false);
        Device.waitFor("expanded", () -> sheet.getTop() == home.findViewById(R.id.appbar_container).getBottom());
        Device.waitFor("queue shown", () -> home.queueList.isShown() && home.queueList.getChildCount() == 3);
    }

    @Test
    public void withoutANetworkALocalSongPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Device.addNorthernSongs();
        Device.boot(app);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Device.playAlbum(app, "Northern Songs");
        assertEquals("First Light", Device.playingTitle());
    }

    @Test
    public void anOrdinaryStereoMp3PlaysThrough() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // 2 s of MPEG-1 layer III at 44.1 kHz, 128 kbit/s, stereo: silent frames (a header, zero side
        // information and data) of 417 bytes, 418 with padding; untagged, so in the unknown album.
        File song = new File(Environment.getExternalStorageDirectory(), "Music/Silence.mp3");
        song.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(song)) {
            for (int i = 0, rest = 0; i < 77; i++) {
                rest += 144 * 128000 % 44100;
                boolean padded = rest >= 44100;
                if (padded) rest -= 44100;
                byte[] frame = new byte[144 * 128000 / 44100 + (padded ? 1 : 0)];
                frame[0] = (byte) 0xff;
                frame[1] = (byte) 0xfb;
                frame[2] = (byte) (padded ? 0x92 : 0x90);
                out.write(frame);
            }
        }
        Device.boot(app);
        Device.playAlbum(app, app.getString(R.string.unknown_album));
        AudioPlayerService service = Device.player.get();
        Device.waitFor("played through", () -> service.playState != AudioPlayerService.PlayState.Playing);
        assertEquals(AudioPlayerService.PlayState.Stopped, service.playState);
        assertTrue(service.getCurrentPosition() >= 1900);
    }

    private static boolean hasArtwork(Application app, String title) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.mediaUri, new String[] {"AlbumArtworkLocalPath"}, "Title=?", new String[] {title}, null)) {
            return c.moveToFirst() && c.getString(0) != null;
        }
    }
}
