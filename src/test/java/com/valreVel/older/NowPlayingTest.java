package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.androidPlayer.MediaPlaybackActivity;
import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.db.MediaDatabase;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.List;

/** The older now playing screen, started from its intent, shows what the playback service plays from the library. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

    @Test
    public void showsTheTrackPlayingAndTakesItsControls() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent lib = new Intent(app, MediaLibraryService.class);
        Service library = Robolectric.buildService(MediaLibraryService.class, lib).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(lib, new ComponentName(app, MediaLibraryService.class), library.onBind(lib));
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Artists (Name, SortName, DateAdded) VALUES ('The Lanterns', 'the lanterns', 1)");
        db.execSQL("INSERT INTO Albums (Name, SortName, DateAdded, ArtistId) VALUES ('Northern Songs', 'northern songs', 1, last_insert_rowid())");
        db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration)"
                + " VALUES ('sig-1', 1, 1000, 2, 'First Light', 'first light', (SELECT _id FROM Artists), 0, (SELECT _id FROM Albums), 0, ?, 180000)",
                new Object[] {new File("src/test/resources/media/Music/Northern Songs/01 First Light.mp3").getAbsolutePath()});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000_000_000, 0));

        // the service plays the library (its play command with nothing queued) and binds as Android binds it
        Intent play = new Intent("com.valreVel.androidPlayer.musicservicecommand.play").setPackage(app.getPackageName());
        MediaPlaybackService service = Robolectric.buildService(MediaPlaybackService.class, play).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlaybackService.class),
                new ComponentName(app, MediaPlaybackService.class), service.onBind(new Intent(app, MediaPlaybackService.class)));
        assertTrue(service.isPlaying());

        MediaPlaybackActivity screen = OldStart.<MediaPlaybackActivity>activity(app,
                new Intent().setClassName(app, MediaPlaybackActivity.class.getName())).get();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> shown = Launcher.shownText(screen.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(List.of("First Light", "The Lanterns", "Northern Songs")));

        // its play/pause control is the service's togglepause command, and the screen follows the service
        android.widget.Button playPause = (android.widget.Button) ((android.view.ViewGroup)
                ((android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(3)).getChildAt(1);
        boolean playing = service.isPlaying();
        assertEquals(playing ? "\u23F8" : "\u25B6", playPause.getText().toString());
        playPause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(!playing, service.isPlaying());
        assertEquals(!playing ? "\u23F8" : "\u25B6", playPause.getText().toString());
    }
}
