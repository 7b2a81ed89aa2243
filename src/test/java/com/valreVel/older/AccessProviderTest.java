package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.db.MediaDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The older access provider (content://dtaccess): what plays, its metadata, the properties and the playlists. */
@RunWith(RobolectricTestRunner.class)
public class AccessProviderTest {

    @Test
    public void answersPlaystateMetadataPropertiesAndPlaylists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Older.runLibraryService(app);
        Older.addAlbum(app, "Northern Songs", "The Lanterns", new String[][] {
                {"First Light", "src/test/resources/media/Music/Northern Songs/01 First Light.mp3"}});
        MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Collections (Name, SortName, Type, DateAdded, DateModified) VALUES ('Road Trip', 'road trip', 0, 1, 1), ('Most played', 'most played', 1, 1, 1)");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000_000_000, 0));

        // the playback service plays the library; the provider binds it when it is first asked
        MediaPlaybackService service = Older.<MediaPlaybackService>startService(app,
                new Intent("com.valreVel.androidPlayer.musicservicecommand.play")).get();
        Intent bind = new Intent().setClass(app, MediaPlaybackService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, MediaPlaybackService.class), service.onBind(bind));

        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/property"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("api_version", c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        Older.idle();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/playstate/playing"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/metadata"), new String[] {"track", "album", "artist"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("First Light", c.getString(0));
            assertEquals("Northern Songs", c.getString(1));
            assertEquals("The Lanterns", c.getString(2));
        }
        // one field asked by its key, with several columns: its value comes first
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/metadata/track"), new String[] {"track", "album"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("First Light", c.getString(0));
        }
        // only normal playlists, not smart ones
        List<String> names = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/playlist"), null, null, null, null)) {
            assertNotNull(c);
            while (c.moveToNext()) names.add(c.getString(1));
        }
        assertEquals(List.of("Road Trip"), names);
    }

    /** Another app asks what plays before the provider has the playback service: it gets no answer, and nothing crashes. */
    @Test
    public void playstateAskedBeforeThePlaybackServiceIsBoundGivesNoAnswer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Older.runLibraryService(app);
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/playstate/playing"), null, null, null, null)) {
            assertNull(c);
        }
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/metadata"), new String[] {"track"}, null, null, null)) {
            assertNull(c);
        }
        // the properties need no service
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://dtaccess/property/api_version"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(1));
        }
    }
}
