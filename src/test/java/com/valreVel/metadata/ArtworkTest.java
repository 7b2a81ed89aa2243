package com.valreVel.metadata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.valreVel.settings.Ui;
import com.valreVel.androidPlayer.R;
import com.valreVel.cloudPlayer.ArtworkCache;
import com.valreVel.cloudPlayer.ArtworkPickerActivity;
import com.valreVel.cloudPlayer.BaseViewHolder;
import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.cloudPlayer.StoreActivity;
import com.valreVel.db.MediaDatabase;
import com.valreVel.providers.NGMediaStore;
import com.valreVel.start.Launcher;
import com.valreVel.util.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Album artwork: found by ArtworkService beside the imported songs, shown by the albums screen, chosen in the picker that the album's page opens. */
@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {

    private static long albumId(Application app, String album) {
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.mediaUri, new String[] {"AlbumId"}, "AlbumName=?", new String[] {album}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /** The signature of the album's artwork (the digest of the image's bytes), once ArtworkService, on its own thread, has set one. */
    private static String albumArtworkSignature(Application app, long albumId, String other) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            try (Cursor c = MediaDatabase.Companion.get(app).getOpenHelper().getReadableDatabase().query(
                    "SELECT Artwork.Signature FROM Albums JOIN Artwork ON Albums.ArtworkId=Artwork._id WHERE Albums._id=?", new Object[] {albumId})) {
                if (c.moveToFirst() && !c.getString(0).equals(other)) return c.getString(0);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        return null;
    }

    /** The artwork the albums screen shows for each album title. */
    private static List<String[]> shownArtwork(FragmentActivity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        List<String[]> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            BaseViewHolder<?> row = (BaseViewHolder<?>) list.getChildViewHolder(list.getChildAt(i));
            Drawable d = row.getArtworkView().getDrawable();
            rows.add(new String[] {row.getTitleView().getText().toString(), d instanceof ArtworkCache.CacheDrawable ? ((ArtworkCache.CacheDrawable) d).uri : null});
        }
        return rows;
    }

    private static String shownArtwork(FragmentActivity screen, String album) {
        for (String[] row : shownArtwork(screen)) {
            if (row[0].equals(album)) return row[1];
        }
        throw new AssertionError("no album " + album);
    }

    private static byte[] bytes(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void anAlbumWhoseFolderHoldsCoverJpgShowsThatArt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Library.start(app);
        File folder = new File(Library.music(), "Northern Songs");
        String signature = albumArtworkSignature(app, albumId(app, "Northern Songs"), null);
        assertEquals(CryptoUtils.digestHex(bytes(new File(folder, "cover.jpg"))), signature);

        FragmentActivity albums = Launcher.start(app, Launcher.launcherIntent(app));
        Launcher.awaitLibrary();
        String shown = shownArtwork(albums, "Northern Songs");
        assertNotNull(shown);
        assertTrue(new File(Uri.parse(shown).getPath()).isFile());
        // the FLAC's folder holds no picture: the default artwork
        assertNull(shownArtwork(albums, "City Lights"));
    }

    /** The album art uri that a song's metadata carries opens through the provider; a file outside the artwork folder does not. */
    @Test
    public void theProviderOpensTheArtworkUriButNoOtherFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Library.start(app);
        albumArtworkSignature(app, albumId(app, "Northern Songs"), null);
        long song = MediaLibraryService.Companion.findMediaIdByLocalPath(app, new File(Library.music(), "Northern Songs/02 River Road.mp3").getPath());
        String art = new NGMediaStore.Domain(app).getMediaItem(song).getMetadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI);
        try (AssetFileDescriptor fd = app.getContentResolver().openTypedAssetFileDescriptor(Uri.parse(art), "image/*", null)) {
            assertTrue(fd.getLength() > 0);
        }
        File notes = new File(app.getFilesDir(), "notes-1.txt");
        Files.write(notes.toPath(), new byte[] {1, 2, 3});
        try (AssetFileDescriptor fd = app.getContentResolver().openTypedAssetFileDescriptor(Uri.parse(NGMediaStore.fileUri + notes.getPath()), "*/*", null)) {
            fail("opened " + notes);
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void thePickerOffersTheFolderImagesAndTheChosenOneBecomesTheAlbumArt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity home = Library.start(app);
        File folder = new File(Library.music(), "Northern Songs");
        long album = albumId(app, "Northern Songs");
        String cover = albumArtworkSignature(app, album, null);
        // a second picture of the user's beside the songs (the cover's bytes and a trailer: another image file)
        File back = new File(folder, "back.jpg");
        byte[] backBytes = bytes(new File(folder, "cover.jpg"));
        backBytes = java.util.Arrays.copyOf(backBytes, backBytes.length + 4);
        Files.write(back.toPath(), backBytes);

        // the album's page, and its menu's artwork entry
        Ui.idle();
        RecyclerView rows = home.findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Launcher.shownText(rows.getChildAt(i)).contains("Northern Songs")) rows.getChildAt(i).performClick();
        }
        Ui.idle();
        Ui.pickMenuItem(home, app.getString(R.string.menu_choose_artwork));
        ArtworkPickerActivity picker = (ArtworkPickerActivity) Launcher.start(app, shadowOf(home).getNextStartedActivity());
        Ui.idle();
        assertEquals("Northern Songs", String.valueOf(picker.getTitle()));
        ArtworkPickerActivity.ArtworkPickerFragment fragment = picker.fragment;
        List<String> offered = new ArrayList<>();
        int backAt = -1;
        for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
            ArtworkPickerActivity.ArtworkItem item = fragment.adapter.getItem(i);
            if (item.kind != ArtworkPickerActivity.ArtworkItem.Kind.FILE) continue;
            offered.add(new File(Uri.parse(item.uri).getPath()).getName());
            if (item.uri.endsWith("back.jpg")) backAt = i;
        }
        assertTrue(offered.toString(), offered.contains("cover.jpg") && offered.contains("back.jpg"));

        // a picture beside the songs is free: the picker hands it to ArtworkService and closes
        fragment.onItemClick(fragment.adapter.getItem(backAt));
        assertTrue(picker.isFinishing());
        String chosen = albumArtworkSignature(app, album, cover);
        assertEquals(CryptoUtils.digestHex(backBytes), chosen);
        FragmentActivity albums = Launcher.start(app, Launcher.launcherIntent(app));
        Launcher.awaitLibrary();
        assertNotNull(shownArtwork(albums, "Northern Songs"));
    }

    @Test
    public void onlineChoicesAreGatedWhileAPictureFromThePhotoLibraryIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Library.start(app);
        long album = albumId(app, "Northern Songs");
        String cover = albumArtworkSignature(app, album, null);
        Intent intent = ArtworkPickerActivity.createIntent(app, NGMediaStore.Album.albumUri, new Long[] {album});

        // an online match, unpaid: the store opens and the picker stays
        ArtworkPickerActivity picker = (ArtworkPickerActivity) Launcher.start(app, intent);
        Ui.idle();
        ArtworkPickerActivity.ArtworkItem online = new ArtworkPickerActivity.ArtworkItem(ArtworkPickerActivity.ArtworkItem.Kind.ONLINE);
        online.uri = "https://artwork.example/album/600x600.jpg";
        picker.fragment.onItemClick(online);
        assertEquals(StoreActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        assertFalse(picker.isFinishing());

        // the photo library: the system picker for images, and its answer becomes the album art
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.photo_library_menu_item));
        Intent pick = shadowOf(picker).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File photo = new File(app.getCacheDir(), "photo.jpg");
        byte[] photoBytes = bytes(new File(Library.music(), "Northern Songs/cover.jpg"));
        photoBytes = java.util.Arrays.copyOf(photoBytes, photoBytes.length + 8);
        Files.write(photo.toPath(), photoBytes);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        assertEquals(CryptoUtils.digestHex(photoBytes), albumArtworkSignature(app, album, cover));
    }

    @Test
    public void thePickerOffersTheFolderImageOfASongWithoutTags() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a song with no tags (an MP3 with its ID3 tag cut off), and a picture beside it
        byte[] tagged = bytes(new File("src/test/resources/media/Music/Northern Songs/01 First Light.mp3"));
        int tagEnd = 10 + ((tagged[6] & 0x7f) << 21 | (tagged[7] & 0x7f) << 14 | (tagged[8] & 0x7f) << 7 | (tagged[9] & 0x7f));
        File demos = new File(Library.music(), "Demos");
        demos.mkdirs();
        Files.write(new File(demos, "Demo.mp3").toPath(), java.util.Arrays.copyOfRange(tagged, tagEnd, tagged.length));
        Files.write(new File(demos, "front.jpg").toPath(), bytes(new File("src/test/resources/media/Music/Northern Songs/cover.jpg")));
        Library.start(app);
        long song;
        try (Cursor c = app.getContentResolver().query(NGMediaStore.Media.mediaUri, new String[] {"_id"}, "Title=?", new String[] {"Demo"}, null)) {
            assertTrue(c.moveToFirst());
            song = c.getLong(0);
        }

        ArtworkPickerActivity picker = (ArtworkPickerActivity) Launcher.start(app, ArtworkPickerActivity.createIntent(app, NGMediaStore.Media.mediaUri, new Long[] {song}));
        ArtworkPickerActivity.ArtworkPickerFragment fragment = picker.fragment;
        List<String> offered = new ArrayList<>();
        for (long end = System.currentTimeMillis() + 20_000; offered.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            Ui.idle();
            for (int i = 0; i < fragment.adapter.getItemCount(); i++) {
                ArtworkPickerActivity.ArtworkItem item = fragment.adapter.getItem(i);
                if (item.kind == ArtworkPickerActivity.ArtworkItem.Kind.FILE) offered.add(new File(Uri.parse(item.uri).getPath()).getName());
            }
        }
        assertEquals(List.of("front.jpg"), offered);
    }
}
