package com.valreVel.androidPlayer;

import android.graphics.Bitmap;

/**
 * One release of the artwork server's search: its id, title (the album), artist and cover.
 */
public class ReleaseArt {
	long id;
	String title;
	String artist;
	Image image = new Image();

	/** The cover: its address, and once loaded the picture (null for the server's default art). */
	public static class Image {
		public String url;
		public Bitmap bitmap;
		public boolean loaded;
	}

	public long getId() {
		return id;
	}

	public String getAlbum() {
		return title;
	}

	public String getArtist() {
		return artist;
	}

	public Image getImage() {
		return image;
	}

	@Override
	public String toString() {
		return "ReleaseArt{" + id + " " + artist + " - " + title + "}";
	}
}
