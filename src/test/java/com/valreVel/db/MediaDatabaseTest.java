package com.valreVel.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import com.valreVel.db.dao.SourceDao;
import com.valreVel.db.models.Source;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The media library's Room database, opened the way the program opens it. */
@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {

    @Test
    public void sourceWrittenThroughItsDaoIsReadBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SourceDao dao = MediaDatabase.Companion.get(context).sourceDao();
        // Room refuses the main thread, so the DAO runs on a worker as in the program.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            long id = worker.submit(() -> dao.insert(new Source(null, 3, "/sdcard/Music"))).get();
            assertEquals(Long.valueOf(id), worker.submit(() -> dao.findIdByTypeAndInfo(3, "/sdcard/Music")).get());
            assertNull(worker.submit(() -> dao.findIdByType(9)).get());
        } finally {
            worker.shutdown();
        }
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
