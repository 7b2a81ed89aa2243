package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.db.MediaDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

/** The older playback service's queue: a playlist's order, an unplayable file, the queue kept over a restart. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistPlaybackTest {

    private static final String CMD = "com.valreVel.androidPlayer.musicservicecommand";
    private Application app;

    @Before
    public void library() {
        app = RuntimeEnvironment.getApplication();
        Older.runLibraryService(app);
        Older.addAlbum(app, "Northern Songs", "The Lanterns", new String[][] {
                {"First Light", "src/test/resources/media/Music/Northern Songs/01 First Light.mp3"},
                {"River Road", "src/test/resources/media/Music/Northern Songs/02 River Road.mp3"}});
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000_000_000, 0));
    }

    @Test
    public void playlistPlaysInItsOrderSkipsAnUnplayableFileAndIsThereAfterARestart() throws Exception {
        // a third track whose file is no audio: the player refuses it
        Older.addAlbum(app, "Odds", "Nobody", new String[][] {{"Broken", "src/test/resources/media/Music/Broken.mp3"}});
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(new File("src/test/resources/media/Music/Broken.mp3").getAbsoluteFile())),
                new IOException("not audio"));
        // the playlist "Road Trip": Broken, River Road, First Light (member rows numbered otherwise than the tracks)
        MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Collections (Name, SortName, Type, DateAdded, DateModified) VALUES ('Road Trip', 'road trip', 0, 1, 1)");
        MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Collection_Media (CollectionId, Signature, PlayOrder) VALUES (1, 'sig-Broken', 0), (1, 'sig-River Road', 1), (1, 'sig-First Light', 2)");

        ServiceController<MediaPlaybackService> controller = Older.startService(app, new Intent(CMD + ".startplaylist").putExtra("playlist", 1L));
        MediaPlaybackService service = controller.get();
        assertEquals(3, service.getQueueSize());
        assertEquals(1, service.getQueuePosition());
        assertEquals("River Road", service.getCurrentTitle());
        assertTrue(service.isPlaying());

        // the queue and the place in it are kept: a new start of the service has them back, not playing
        controller.destroy();
        service = Older.<MediaPlaybackService>startService(app, new Intent().setClass(app, MediaPlaybackService.class)).get();
        assertEquals(3, service.getQueueSize());
        assertEquals("River Road", service.getCurrentTitle());
        assertFalse(service.isPlaying());
    }
}
