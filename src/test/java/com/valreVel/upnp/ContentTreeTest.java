package com.valreVel.upnp;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.db.MediaDatabase;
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
        for (String title : new String[] {"Cello", "apple", "Banjo"}) {
            db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration)"
                    + " VALUES (?, 1, 1000, 2, ?, ?, 0, 0, 0, 0, ?, 180000)", new Object[] {"sig-" + title, title, title, "/music/" + title + ".mp3"});
        }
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
        UPnPTree.close(app.getContentResolver());
    }
}
