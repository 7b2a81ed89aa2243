package com.valreVel.metadata;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import com.valreVel.cloudPlayer.MediaLibraryService;
import com.valreVel.util.CryptoUtils;
import com.valreVel.util.PathUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Locale;

/** Puts the tagged test files into the device's Music folder and into the library through MediaLibraryService. */
final class Library {

    private Library() {}

    /** Copies src/test/resources/media/Music/FOLDER to the device's Music folder; returns the copy. */
    static File copyFolder(String folder) throws IOException {
        File source = new File("src/test/resources/media/Music", folder);
        File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), folder);
        target.mkdirs();
        for (File f : source.listFiles()) {
            Files.copy(f.toPath(), new File(target, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Inserts the audio files of DIR the way the import does (its columns, flagged for artwork). */
    static int insertSongs(Context context, File dir) throws Exception {
        ArrayList<ContentValues> cvs = new ArrayList<>();
        for (File f : dir.listFiles()) {
            if (!f.getName().endsWith(".mp3") && !f.getName().endsWith(".flac")) continue;
            AudioFile audio = AudioFileIO.read(f);
            Tag tag = audio.getTag();
            String title = tag.getFirst(FieldKey.TITLE);
            String artist = tag.getFirst(FieldKey.ARTIST);
            String album = tag.getFirst(FieldKey.ALBUM);
            int track = Integer.parseInt(tag.getFirst(FieldKey.TRACK));
            String key = "A|" + title.toLowerCase(Locale.ROOT) + "|" + artist.toLowerCase(Locale.ROOT) + "|" + album.toLowerCase(Locale.ROOT) + "|" + track;
            ContentValues v = new ContentValues();
            v.put("Signature", CryptoUtils.digestHex(key.getBytes("UTF-8")));
            v.put("DateAdded", System.currentTimeMillis());
            v.put("FileName", f.getName());
            v.put("Size", f.length());
            v.put("Type", 2);
            v.put("Title", title);
            v.put("SortTitle", title);
            v.put("ArtistName", artist);
            v.put("AlbumName", album);
            v.put("AlbumArtistName", tag.getFirst(FieldKey.ALBUM_ARTIST));
            v.put("ComposerName", orNull(tag.getFirst(FieldKey.COMPOSER)));
            v.put("GenreName", orNull(tag.getFirst(FieldKey.GENRE)));
            v.put("TrackNumber", track);
            v.put("Duration", audio.getAudioHeader().getTrackLength() * 1000L);
            v.put("LocalPath", f.getPath());
            v.put("FolderPath", PathUtils.getRelativeExternalPath(context, dir.getPath()));
            v.put("Flags", 1L);
            cvs.add(v);
        }
        return MediaLibraryService.Companion.insertMedia(context, cvs);
    }

    private static String orNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }
}
