package com.valreVel.media;

import android.util.Log;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;

/**
 * Edits the tags of a local audio file: open, set fields, save, close. A null or empty text, or a
 * number of 0 or less, removes the field. Nothing reaches the file before save.
 */
public class TagEditor {

  private AudioFile audioFile;
  private Tag tag;

  public void open(String path) throws Exception {
    audioFile = AudioFileIO.read(new File(path));
    tag = audioFile.getTagOrCreateAndSetDefault();
  }

  public void setTitle(String title) throws FieldDataInvalidException {
    set(FieldKey.TITLE, title);
  }

  public void setArtist(String artist) throws FieldDataInvalidException {
    set(FieldKey.ARTIST, artist);
  }

  public void setAlbum(String album) throws FieldDataInvalidException {
    set(FieldKey.ALBUM, album);
  }

  public void setAlbumArtist(String albumArtist) throws FieldDataInvalidException {
    set(FieldKey.ALBUM_ARTIST, albumArtist);
  }

  public void setComposer(String composer) throws FieldDataInvalidException {
    set(FieldKey.COMPOSER, composer);
  }

  public void setGenre(String genre) throws FieldDataInvalidException {
    set(FieldKey.GENRE, genre);
  }

  public void setTrack(int track) throws FieldDataInvalidException {
    set(FieldKey.TRACK, track > 0 ? String.valueOf(track) : null);
  }

  public void setDisc(int disc) throws FieldDataInvalidException {
    set(FieldKey.DISC_NO, disc > 0 ? String.valueOf(disc) : null);
  }

  public void setYear(Integer year) throws FieldDataInvalidException {
    set(FieldKey.YEAR, year != null && year > 0 ? String.valueOf(year) : null);
  }

  public void setRating(Integer rating) throws FieldDataInvalidException {
    set(FieldKey.RATING, rating != null && rating > 0 ? String.valueOf(rating) : null);
  }

  /**
   * Writes the tags to the file. Returns false if that failed.
   */
  public boolean save() {
    try {
      audioFile.commit();
      return true;
    } catch (Exception e) {
      Log.e("TagEditor", "error saving " + audioFile.getFile(), e);
      return false;
    }
  }

  public void close() {
    audioFile = null;
    tag = null;
  }

  private void set(FieldKey key, String value) throws FieldDataInvalidException {
    if (value == null || value.isEmpty()) {
      tag.deleteField(key);
    } else {
      tag.setField(key, value);
    }
  }
}
