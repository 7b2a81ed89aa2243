package com.valreVel.older;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.db.MediaDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Starts the older version's parts as Android does (through the manifest) and gives them a library. */
final class Older {

    private Older() {}

    /** As the start does for the library service, which the media database binds when it opens. */
    static void runLibraryService(Application app) {
        Intent intent = new Intent(app, MediaLibraryService.class);
        Service service = Robolectric.buildService(MediaLibraryService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, MediaLibraryService.class), service.onBind(intent));
    }

    /** Tracks of one album in the library, as the scanner writes them: title and file (test media). */
    static void addAlbum(Application app, String album, String artist, String[][] tracks) {
        SupportSQLiteDatabase db = MediaDatabase.Companion.get(app).getOpenHelper().getWritableDatabase();
        db.execSQL("INSERT INTO Artists (Name, SortName, DateAdded) VALUES (?, ?, ?)", new Object[] {artist, artist.toLowerCase(), 1});
        db.execSQL("INSERT INTO Albums (Name, SortName, DateAdded, ArtistId) VALUES (?, ?, ?, last_insert_rowid())", new Object[] {album, album.toLowerCase(), 1});
        for (String[] t : tracks) {
            db.execSQL("INSERT INTO Media (Signature, DateAdded, Size, Type, Title, SortTitle, ArtistId, ComposerId, AlbumId, GenreId, LocalPath, Duration)"
                    + " VALUES (?, 1, 1000, 2, ?, ?, (SELECT ArtistId FROM Albums WHERE Name=?), 0, (SELECT _id FROM Albums WHERE Name=?), 0, ?, 180000)",
                    new Object[] {"sig-" + t[0], t[0], t[0].toLowerCase(), album, album, new File(t[1]).getAbsolutePath()});
        }
    }

    /** The service the manifest declares for the intent, created and given the intent as Android gives a start. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> startService(Application app, Intent intent) throws ClassNotFoundException {
        intent.setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        assertNotNull("the manifest declares no service for " + intent, info);
        Class<T> c = (Class<T>) Class.forName(info.serviceInfo.name);
        ServiceController<T> controller = Robolectric.buildService(c, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Collects the broadcasts of the given actions. */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<>();

        Broadcasts(Context context, String... actions) {
            IntentFilter f = new IntentFilter();
            for (String a : actions) f.addAction(a);
            context.registerReceiver(this, f, Context.RECEIVER_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        Intent last() {
            return received.isEmpty() ? null : received.get(received.size() - 1);
        }
    }
}
