package com.valreVel.metadata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.settings.Ui;
import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.BasePlayerActivity;
import com.valreVel.cloudPlayer.MetadataEditorActivity;
import com.valreVel.cloudPlayer.NextGenFragment;
import com.valreVel.providers.NGMediaStore;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The tag editor, reached from the songs screen's "edit metadata" command on songs in the library. */
@RunWith(RobolectricTestRunner.class)
public class MetadataEditorTest {

    private static long mediaId(Application app, String title) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.mediaUri, new String[] {"_id"}, "Title=?", new String[] {title}, null)) {
            assertTrue(title, c.moveToFirst());
            return c.getLong(0);
        }
    }

    private static String[] row(Application app, long id) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.mediaUri,
                new String[] {"Title", "ArtistName", "AlbumName", "Year", "TrackNumber"}, "_id=" + id, null, null)) {
            assertTrue(c.moveToFirst());
            return new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        }
    }

    /** The songs screen, from the drawer of the start screen. */
    private static BasePlayerActivity openSongs(FragmentActivity home) throws Exception {
        BasePlayerActivity from = (BasePlayerActivity) home;
        from.onNavigationItemSelected(from.navigationView.getMenu().findItem(R.id.nav_songs));
        BasePlayerActivity songs = (BasePlayerActivity) Launcher.start((Application) home.getApplicationContext(), shadowOf(from).getNextStartedActivity());
        Launcher.awaitLibrary();
        return songs;
    }

    /** The list row that shows the text. */
    private static View row(View v, String text) {
        if (!v.isShown() || !(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View child = g.getChildAt(i);
            if (g instanceof RecyclerView && Launcher.shownText(child).contains(text)) return child;
            View found = row(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Multi-select on the songs screen (a long press, then taps), its "edit info" command; the editor it starts. */
    private static MetadataEditorActivity edit(Application app, BasePlayerActivity songs, String... titles) throws Exception {
        row(songs.getWindow().getDecorView(), titles[0]).performLongClick();
        for (int i = 1; i < titles.length; i++) row(songs.getWindow().getDecorView(), titles[i]).performClick();
        Launcher.awaitLibrary();
        for (Fragment f : songs.getSupportFragmentManager().getFragments()) {
            if (f instanceof NextGenFragment) {
                ((NextGenFragment<?, ?, ?>) f).getActionMode().getMenu().performIdentifierAction(R.id.menu_edit_metadata, 0);
            }
        }
        Ui.idle();
        Intent next = shadowOf(songs).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MetadataEditorActivity.class.getName(), next.getComponent().getClassName());
        MetadataEditorActivity editor = (MetadataEditorActivity) Launcher.start(app, next);
        Ui.idle();
        return editor;
    }

    /** The toolbar's done button saves; the provider writes the files a moment later. */
    private static void save(MetadataEditorActivity editor) {
        ViewGroup toolbar = editor.findViewById(R.id.appbar_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(editor.isFinishing());
        Ui.idle();
    }

    private static EditText field(MetadataEditorActivity editor, int id) {
        return editor.findViewById(id);
    }

    private static Tag tag(File file) throws Exception {
        return AudioFileIO.read(file).getTag();
    }

    private static List<String> shownText(View v) {
        List<String> out = new ArrayList<>();
        if (v.isShown() && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(shownText(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void editingASongChangesTheListAndTheFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity songs = openSongs(Library.start(app));
        File dir = new File(Library.music(), "Northern Songs");
        assertTrue(shownText(songs.getWindow().getDecorView()).contains("River Road"));
        long id = mediaId(app, "River Road");

        MetadataEditorActivity editor = edit(app, songs, "River Road");
        assertEquals("River Road", field(editor, R.id.title).getText().toString());
        assertEquals("Anna Berg", field(editor, R.id.artist).getText().toString());
        assertEquals("Northern Songs", field(editor, R.id.album).getText().toString());
        assertEquals("2", field(editor, R.id.track_number).getText().toString());
        field(editor, R.id.title).setText("River Road (Live)");
        field(editor, R.id.genre).setText("Folk");
        field(editor, R.id.year).setText("1999");
        field(editor, R.id.disc_number).setText("2");
        save(editor);

        String[] saved = row(app, id);
        assertEquals("River Road (Live)", saved[0]);
        assertEquals("1999", saved[3]);
        assertEquals("2002", saved[4]);
        Ui.idle();
        assertTrue(shownText(songs.getWindow().getDecorView()).contains("River Road (Live)"));

        Tag tag = tag(new File(dir, "02 River Road.mp3"));
        assertEquals("River Road (Live)", tag.getFirst(FieldKey.TITLE));
        assertEquals("Folk", tag.getFirst(FieldKey.GENRE));
        assertEquals("1999", tag.getFirst(FieldKey.YEAR));
        assertEquals("2", tag.getFirst(FieldKey.TRACK));
        assertEquals("2", tag.getFirst(FieldKey.DISC_NO));
        assertEquals("Anna Berg", tag.getFirst(FieldKey.ARTIST));
    }

    @Test
    public void severalSongsShareTheirCommonFieldsAndAnEmptyTitleClearsTheTag() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity songs = openSongs(Library.start(app));
        File dir = new File(Library.music(), "Northern Songs");
        long first = mediaId(app, "First Light");
        long last = mediaId(app, "Last Train");

        // two songs: per-song fields are hidden, differing values show as "*" and are left alone
        MetadataEditorActivity editor = edit(app, songs, "First Light", "Last Train");
        assertFalse(field(editor, R.id.title).isShown());
        assertFalse(field(editor, R.id.track_number).isShown());
        assertEquals("*", field(editor, R.id.artist).getText().toString());
        assertEquals("Northern Songs", field(editor, R.id.album).getText().toString());
        field(editor, R.id.album).setText("Northern Songs (Remastered)");
        save(editor);
        for (String name : new String[] {"01 First Light.mp3", "03 Last Train.mp3"}) {
            Tag tag = tag(new File(dir, name));
            assertEquals("Northern Songs (Remastered)", tag.getFirst(FieldKey.ALBUM));
            assertFalse(tag.getFirst(FieldKey.ARTIST).equals("*"));
        }
        assertEquals("Anna Berg feat. Tom Ek", row(app, last)[1]);
        assertEquals("Northern Songs (Remastered)", row(app, last)[2]);
        assertEquals("Northern Songs", row(app, mediaId(app, "River Road"))[2]);

        // an emptied title is stored empty, and the file's title tag is removed
        editor = edit(app, songs, "First Light");
        field(editor, R.id.title).setText("");
        save(editor);
        assertEquals("", row(app, first)[0]);
        assertEquals("", tag(new File(dir, "01 First Light.mp3")).getFirst(FieldKey.TITLE));
        assertEquals("Anna Berg", tag(new File(dir, "01 First Light.mp3")).getFirst(FieldKey.ARTIST));
    }

    @Test
    public void songsOfTwoAlbumArtistsMoveToTheAlbumTypedForThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BasePlayerActivity songs = openSongs(Library.start(app));
        long river = mediaId(app, "River Road");
        long blue = mediaId(app, "Blue Hour");

        // the album artists differ, so that field shows "*" and only the album name is saved
        MetadataEditorActivity editor = edit(app, songs, "River Road", "Blue Hour");
        assertEquals("*", field(editor, R.id.album_artist).getText().toString());
        field(editor, R.id.album).setText("Road Songs");
        save(editor);
        assertEquals("Road Songs", row(app, river)[2]);
        assertEquals("Road Songs", row(app, blue)[2]);
        assertEquals("Northern Songs", row(app, mediaId(app, "First Light"))[2]);
    }
}
