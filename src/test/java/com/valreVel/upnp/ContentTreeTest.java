package com.valreVel.upnp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.start.Launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media server's content tree (run by UPnPService only with the pro key): the library's songs
 * under "all music", also asked for by the fixed id "4", sorted by title and handed out a page at
 * a time with the container's total.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTreeTest {

    private static List<String> titles(UPnPTree.DTBrowseInfo page) {
        List<String> out = new ArrayList<>();
        for (Object o : page.getItems()) out.add(((UPnPTree.DTMediaObject) o).getTitle());
        return out;
    }

    @Test
    public void allMusicPagesThroughTheLibrarysSongs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        RendererTest.addVideo(app, "A Clip", 10000, null);
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Artists (Name, SortName, DateAdded) VALUES ('Quartet', 'quartet', 1)");
        for (String title : new String[] {"Cello", "apple", "Banjo"}) {
            db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration)"
                    + " VALUES (?, 1, 1000, 2, ?, ?, (SELECT _id FROM Artists WHERE Name='Quartet'), 0, 0, 0, ?, 180000)",
                    new Object[] {"sig-" + title, title, title, "/music/" + title + ".mp3"});
        }
        db.execSQL("INSERT INTO Collections (Name, SortName, Type, DateAdded, DateModified) VALUES ('Evening', 'evening', ?, 1, 1)",
                new Object[] {DtMediaStore.MediaCollectionType.Normal.ordinal()});
        db.execSQL("INSERT INTO Collection_Media (CollectionId, Signature, PlayOrder) VALUES ((SELECT _id FROM Collections WHERE Name='Evening'), 'sig-Cello', 0)");
        db.execSQL("INSERT INTO Collection_Media (CollectionId, Signature, PlayOrder) VALUES ((SELECT _id FROM Collections WHERE Name='Evening'), 'sig-apple', 1)");
        UPnPService service = Robolectric.buildService(UPnPService.class).create().get();
        UPnPTree tree = new UPnPTree("Test", service);

        UPnPTree.DTBrowseInfo all = (UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("0$M$A", "agent", "*", 0, 10, "");
        assertEquals(Arrays.asList("apple", "Banjo", "Cello"), titles(all));
        assertEquals(3, all.getTotalMatches());
        UPnPTree.DTMediaObject first = (UPnPTree.DTMediaObject) all.getItem(0);
        assertEquals(".mp3", first.getExtension());
        assertEquals("0$M$A$" + first.id, first.getObjectID());

        // the fixed id "4" is all music; a page past the first holds the rest, past the end none
        UPnPTree.DTBrowseInfo page = (UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("4", "agent", "*", 1, 1, "");
        assertEquals(Arrays.asList("Banjo"), titles(page));
        assertEquals(3, page.getTotalMatches());
        UPnPTree.DTBrowseInfo past = (UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("4", "agent", "*", 5, 10, "");
        assertEquals(0, past.getNumberReturned());
        assertEquals(3, past.getTotalMatches());

        // by artist, then that artist's tracks; by playlist, then its members in play order
        UPnPTree.DTBrowseInfo artists = (UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("0$M$C", "agent", "*", 0, 10, "");
        assertEquals(Arrays.asList("Quartet"), titles(artists));
        String artist = ((UPnPTree.DTMediaObject) artists.getItem(0)).id;
        assertEquals(Arrays.asList("apple", "Banjo", "Cello"),
                titles((UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("0$M$C$" + artist + "$A", "agent", "*", 0, 10, "")));
        UPnPTree.DTBrowseInfo playlists = (UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("0$M$E", "agent", "*", 0, 10, "");
        assertEquals(Arrays.asList("Evening"), titles(playlists));
        String playlist = ((UPnPTree.DTMediaObject) playlists.getItem(0)).id;
        assertEquals(Arrays.asList("Cello", "apple"),
                titles((UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("0$M$E$" + playlist, "agent", "*", 0, 10, "")));
        UPnPTree.close(app.getContentResolver());
    }

    /**
     * A control point browsing the music root: "all music" reports the library's songs as its
     * child count (not the video too), and asking for its update id again finds it unchanged.
     */
    @Test
    public void allMusicCountsItsSongsAndKeepsItsUpdateId() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Launcher.setUpDevice(app);
        RendererTest.addVideo(app, "A Clip", 10000, null);
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        for (String title : new String[] {"Cello", "apple", "Banjo"}) {
            db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration)"
                    + " VALUES (?, 1, 1000, 2, ?, ?, 0, 0, 0, 0, ?, 180000)",
                    new Object[] {"sig-" + title, title, title, "/music/" + title + ".mp3"});
        }
        UPnPService service = Robolectric.buildService(UPnPService.class).create().get();
        UPnPTree tree = new UPnPTree("Test", service);

        UPnPTree.DTBrowseInfo music = (UPnPTree.DTBrowseInfo) tree.onBrowseDirectChildren("0$M", "agent", "*", 0, 10, "");
        UPnPTree.DTMediaContainer all = null;
        for (Object o : music.getItems()) {
            if ("0$M$A".equals(((UPnPTree.DTMediaObject) o).getObjectID())) all = (UPnPTree.DTMediaContainer) o;
        }
        assertEquals(3, all.getChildrenCount());

        int updateId = tree.getUpdateID("0$M$A");
        assertEquals(updateId, tree.getUpdateID("0$M$A"));
        assertEquals(updateId, tree.getUpdateID("4"));
        UPnPTree.close(app.getContentResolver());
    }
}
