package com.valreVel.older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.androidPlayer.CreatePlaylist;
import com.valreVel.androidPlayer.PlaylistBrowserActivity;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older playlist screens on the library: a new playlist with the queue's tracks, then the playlist list. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {

    @Test
    public void newPlaylistHoldsItsTracksAndIsListed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent lib = new Intent(app, MediaLibraryService.class);
        Service library = Robolectric.buildService(MediaLibraryService.class, lib).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(lib, new ComponentName(app, MediaLibraryService.class), library.onBind(lib));
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration)"
                + " VALUES ('sig-1', 1, 1000, 2, 'First Light', 'first light', 0, 0, 0, 0, '/music/1.mp3', 180000)");
        long id;
        try (Cursor c = db.query("SELECT _id FROM Media WHERE Signature='sig-1'")) {
            c.moveToFirst();
            id = c.getLong(0);
        }

        // "save the queue as a playlist": the new playlist screen with the queue's ids
        CreatePlaylist create = OldStart.<CreatePlaylist>activity(app,
                new Intent().setClassName(app, CreatePlaylist.class.getName()).putExtra("ids", new long[] { id })).get();
        LinearLayout form = (LinearLayout) ((android.view.ViewGroup) create.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("Evening");
        form.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        Uri playlist = shadowOf(create).getResultIntent().getData();
        try (Cursor members = app.getContentResolver().query(
                DtMediaStore.MediaCollections.Members.getContentUri(Long.parseLong(playlist.getLastPathSegment())),
                new String[] { "MediaId" }, null, null, null)) {
            assertEquals(1, members.getCount());
            members.moveToFirst();
            assertEquals(id, members.getLong(0));
        }

        // the playlist list shows it
        PlaylistBrowserActivity list = OldStart.<PlaylistBrowserActivity>activity(app,
                new Intent().setClassName(app, PlaylistBrowserActivity.class.getName())).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launcher.shownText(list.getWindow().getDecorView()).contains("Evening"));

        // an empty name makes nothing
        CreatePlaylist empty = OldStart.<CreatePlaylist>activity(app, new Intent().setClassName(app, CreatePlaylist.class.getName())).get();
        ((LinearLayout) ((android.view.ViewGroup) empty.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        assertTrue(!empty.isFinishing());
    }
}
