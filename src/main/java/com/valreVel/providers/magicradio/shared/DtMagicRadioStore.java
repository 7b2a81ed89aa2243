/*
 * Maps a requested image height to one of three size buckets and builds file paths for song and
 * station artwork under the shared thumbnails directory from DtMediaStore. Pixel sizes are
 * fractions of the display's longer side. getSizeForPixels compares a height against all three
 * sizes and picks the nearest one. getSongFilePath and getStationFilePath pass that choice into
 * the per-size path builders. Each path call reads the storage root again through DtMediaStore, so
 * results follow whatever storage it returns. The StatusCode and StationType enums carry int codes
 * that equal their declaration order.
 */
package com.valreVel.providers.magicradio.shared;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.valreVel.providers.media.shared.DtMediaStore;

import java.io.File;

public class DtMagicRadioStore {
	
	public enum StatusCode
	{
		NoError(0),
		StorageFull(1),
		StorageError(2),
		DatabaseCorrupt(3),
		DatabaseError(4),
		InsertError(5),
		UpdateError(6),
		StorageDetached(7);
		public final int Value()
		{
			return val;
		}
		private final int val;
		StatusCode(int val)
		{
			this.val = val;
		}
	}

	public enum StationType
	{
		Song(0),
		Album(1),
		Playlist(2),
		Artist(3),
		Genre(4),
		Mood(5),
		Semantic(6),
		Catalog(7);
		public final int Value()
		{
			return val;
		}
		private final int val;
		StationType(int val)
		{
			this.val = val;
		}
	}
	
	public enum Size
	{
		Big,
		Medium,
		Small;
	}
	 
	
	static public int getPixelSize(Context context, Size s)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		return getPixelSizeForDisplay(display, s);
	}
	
	static public int getPixelSizeForDisplay(Display display, Size s)
	{
		// Uses the longer side so the result does not change with orientation. For 854x480,
		// maxSize is 854, giving Big 427, Medium round(170.8)=171 and Small round(85.4)=85 before
		// the even step.
		int maxSize = Math.max(display.getWidth(),display.getHeight());
		int pixelSize = -1;
		switch(s)
		{
			case Big:
				pixelSize = Math.round(maxSize*0.5f);
				break;
			case Medium:
				pixelSize = Math.round(maxSize*0.2f);
				break;
			case Small:
				pixelSize = Math.round(maxSize*0.1f);
				break;
		}
		
		// round odd sizes up to an even number
		return (pixelSize % 2 != 0) ? (pixelSize + 1) : pixelSize;
	}
	
	static public Size getSizeForPixels(Context context, int pixels)
	{
		Size size = Size.Big;
		int minDiff = Integer.MAX_VALUE;
		int diff;
		
		// The strict less-than keeps the earlier, larger size on a tie. With a 1280 display, 192
		// pixels is 64 from both Medium and Small and returns Medium, while 190 is 62 from Small
		// and returns Small. Each check queries the display anew.
		if((diff = Math.abs(pixels-getPixelSize(context,Size.Big))) < minDiff)
			{ minDiff = diff; size = Size.Big; }
		if((diff = Math.abs(pixels-getPixelSize(context,Size.Medium))) < minDiff)
			{ minDiff = diff; size = Size.Medium; }
		if((diff = Math.abs(pixels-getPixelSize(context,Size.Small))) < minDiff)
			{ minDiff = diff; size = Size.Small; }
		
		return size;
	}	
	
	public static String getSongFilePath(Context context, String songId, int pixelHeight)
	{
		return getSongFilePathForSize(songId, getSizeForPixels(context, pixelHeight));
	}
	
	
	public static String getSongFilePathForSize(String songId, Size size)
	{
		String songDir = getSongDirectory(size);
		// The directory already ends with a separator, so the id is appended as the file name
		// directly.
		StringBuilder builder = new StringBuilder(songDir);
		builder.append(songId);
		return builder.toString();
	}	
	
	private static final String songsPath = "magicradio" + File.separator + "songs" +File.separator;
	private static final String bigSongsPath = songsPath;
	private static final String mediumSongsPath = songsPath + File.separator + "medium" + File.separator;
	private static final String smallSongsPath = songsPath + File.separator + "small" + File.separator;
	
	public static String getSongDirectory(Size s)
	{
		String dir = null;
		switch(s)
		{
			case Big:
				dir = bigSongsPath;
				break;
			case Medium:
				dir = mediumSongsPath;
				break;
			case Small:
				dir = smallSongsPath;
				break;
		}
		String sdThumbsDir = DtMediaStore.getSdThumbnailsDir();
		StringBuilder builder = new StringBuilder(sdThumbsDir);
		// Joins the thumbnails root and the per-size folder. Big uses the songs folder itself,
		// while Medium and Small add a subfolder named after the size.
		builder.append(File.separator).append(dir);
		return builder.toString();
	}	
	
	public static String getStationFilePath(Context context, long stationId, int pixelHeight)
	{
		return getStationFilePathForSize(stationId, getSizeForPixels(context, pixelHeight));
	}
	
	public static String getStationFilePathForSize(long stationId, Size size)
	{
		String dir = null;
		switch(size)
		{
			case Big:
				dir = bigStationsPath;
				break;
			case Medium:
				dir = mediumStationsPath;
				break;
			case Small:
				dir = smallStationsPath;
				break;
		}
		String sdThumbsDir = DtMediaStore.getSdThumbnailsDir();
		StringBuilder builder = new StringBuilder(sdThumbsDir);
		// Same layout as song paths, with the numeric station id as the file name under the
		// stations folder.
		builder.append(File.separator).append(dir).append(stationId);
		return builder.toString();
	}	
		
	private static final String stationsPath = "magicradio" + File.separator + "stations" +File.separator;
	private static final String bigStationsPath = stationsPath;
	private static final String mediumStationsPath = stationsPath + File.separator + "medium" + File.separator;
	private static final String smallStationsPath = stationsPath + File.separator + "small" + File.separator;
	
}
