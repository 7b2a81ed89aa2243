package com.valreVel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.valreVel.db.dao.SourceDao;
import com.valreVel.db.models.Source;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media library's Room database, opened the way the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {

    @Test
    public void sourceWrittenThroughItsDaoIsReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        SourceDao dao = MediaDatabase.Companion.get(context).sourceDao();
        long id = dao.insert(new Source(null, 3, "/sdcard/Music"));
        assertEquals(Long.valueOf(id), dao.findIdByTypeAndInfo(3, "/sdcard/Music"));
        assertNull(dao.findIdByType(9));
    }

    @Test
    public void newDatabaseHoldsTheThreeSmartCollections() {
        Context context = RuntimeEnvironment.getApplication();
        try (Cursor c = MediaDatabase.Companion.get(context).getOpenHelper().getReadableDatabase()
                .query("SELECT _id, Name FROM Collections WHERE Type=1 ORDER BY _id DESC")) {
            assertEquals(3, c.getCount());
            c.moveToFirst();
            assertEquals(-2L, c.getLong(0));
        }
    }
}
