/*
 * Describes the "dtmedia" content provider for client code. Nested classes build content URIs for
 * media, albums, artists, genres, collections, status and properties, and the enums give the int
 * codes stored in the provider's columns. getStatus and Property.getProperty query the provider
 * through a ContentResolver and turn failures into null, so callers must check for it. Most path
 * helpers append to getRootDirectory, which joins StorageUtils' storage directory and the app
 * folder name. The data thumbnails path instead starts from the bare folder name.
 */
package com.valreVel.providers.media.shared;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.valreVel.util.StorageUtils;

import java.io.File;

public final class DtMediaStore {
	
	public static final String AUTHORITY = "dtmedia";
	
	private static final String CONTENT_AUTHORITY_SLASH = "content://" + AUTHORITY + "/";
	
	public static final class Media
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "media");
		
		public static Uri getContentUri()
		{
			return CONTENT_URI;
		}
		
		public static Uri getContentUri(long id)
		{
			return ContentUris.withAppendedId(CONTENT_URI, id);
		}
		
		public static final class Thumbnails
		{
			public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "thumbnails");
			
			public static Uri getContentUri()
			{
				return CONTENT_URI;
			}
			
			/**
			 * The artwork of one media item.
			 */
			public static Uri getThumbnailUri(long mediaId)
			{
				return Uri.parse(CONTENT_AUTHORITY_SLASH + "media/" + mediaId + "/artwork");
			}
		}
	}
	
	public static final class Album
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "albums");
		
		public static Uri getContentUri()
		{
			return CONTENT_URI;
		}
		
		public static Uri getAlbumArtUri(long albumId)
		{
			return Uri.parse(CONTENT_AUTHORITY_SLASH + "albums/" + albumId + "/artwork");
		}
	}
	
	public static final class Artist
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "artists");
		
		public static final class Albums
		{
			/**
			 * The albums of one artist.
			 */
			public static Uri getContentUri(long artistId)
			{
				return Uri.parse(CONTENT_AUTHORITY_SLASH + "artists/" + artistId + "/albums");
			}
		}
	}
	
	public static final class Genre
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "genres");
	}
	
	public static final class MediaCollections
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "collection");
		
		public static final class Members
		{
			public static Uri getContentUri(long collectionId)
			{
				return Uri.parse(CONTENT_AUTHORITY_SLASH + "collection/" + collectionId + "/members");
			}
		}
		
		public static final class Thumbnails
		{
			public static Uri getThumbnailUri(long collectionId)
			{
				return Uri.parse(CONTENT_AUTHORITY_SLASH + "collection/" + collectionId + "/artwork");
			}
		}
	}
	
	/**
	 * The provider's state (a StatusCode in the "StatusCode" column).
	 */
	public static final class MediaProviderStatus
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "status");
	}
	
	static final class StatusTable
	{
		/**
		 * Package-private alias, so getStatus reads the same table that MediaProviderStatus
		 * exposes.
		 */
		static final Uri CONTENT_URI = MediaProviderStatus.CONTENT_URI;
	}
	
	/**
	 * Key/value records of the provider ("Key", "Value" columns).
	 */
	public static final class Property
	{
		public static final Uri CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "property");
		
		/**
		 * Uses the same "Key" and "Value" column names that getProperty filters on and reads, so a
		 * record written with these values can be found again by its key.
		 */
		public static ContentValues makePropertyValues(String key, String value)
		{
			ContentValues values = new ContentValues();
			values.put("Key", key);
			values.put("Value", value);
			return values;
		}
		
		/**
		 * Returns null when the key has no record or the provider cannot answer.
		 */
		public static String getProperty(ContentResolver resolver, String key)
		{
			String value = null;
			Cursor cursor = null;
			try
			{
				// Only the first matching row is read. If the key has several records, the rest
				// are ignored.
				cursor = resolver.query(CONTENT_URI, new String[] {"Value"}, "Key=?", new String[] {key}, null);
				if (cursor != null && cursor.moveToFirst())
					value = cursor.getString(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Closing after the try covers both the normal path and a caught exception.
			if (cursor != null)
				cursor.close();
			return value;
		}
	}
	
	/**
	 * Starts and ends with a separator so it can be placed directly between a directory and a file
	 * name.
	 */
	public static final String podcastsDirName = File.separator + "podcasts" + File.separator;
	
	/**
	 * Each code's int equals its declaration position, which getStatus relies on.
	 */
	public enum StatusCode
	{
		NoError(0),
		SDCardUnmounted(1),
		SDCardFull(2),
		SDCardError(3),
		DatabaseCorrupt(4),
		DatabaseError(5),
		Building(6);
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
	
	public enum ContainerType
	{
		Unknown(0),
		MP4(1),
		ASF(2),
		AVI(3),
		FLV(4),	
		MPEG(5),
		ThreeGP(6),
		ThreeG2(7),
		WAV(8),
		MKV(9),
		OGG(10),
		JPG(11),
		GIF(12),
		PNG(13),
		BMP(14),
		PSP(15);
		public final int Value()
		{
			return val;
		}
		private final int val;
		ContainerType(int val)
		{
			this.val = val;
		}
	}

	public enum MediaType
	{
		Unknown(0),
		Video(1),
		Audio(2),
		Image(3);
		public final int Value()
		{
			return val;
		}
		private final int val;
		MediaType(int val)
		{
			this.val = val;
		}
	}
	
	public enum MediaKind
	{
		Normal(0),
		PodcastEpisode(1);
		
		public final int Value()
		{
			return val;
		}
		private final int val;
		MediaKind(int val)
		{
			this.val = val;
		}
	}
	
	public enum MediaCollectionType
	{
		Normal(0),
		Podcast(1),
		Smart(2);
		
		public final int Value()
		{
			return val;
		}
		private final int val;
		MediaCollectionType(int val)
		{
			this.val = val;
		}
	}
	
	
	public enum VideoEncoding
	{
		Unknown(0),
		MP4(0),
		H263(1),
		H264(2),	
		WMV7(3),
		WMV8(4),
		WMV9(5),
		VC1(6),
		DVVideo(7),
		MPEG1(8),
		MPEG2(9),
		H263Spark(10),
		VP6(11),
		XVID(12),
		Theora(13);
		public final int Value()
		{
			return val;
		}
		private final int val;
		VideoEncoding(int val)
		{
			this.val = val;
		}
		
	}
	
	public enum ThumbnailType
	{
		Normal(0),
		GraceNote(1),
		PreScaled(2);
		public final int Value()
		{
			return val;
		}
		private final int val;
		ThumbnailType(int val)
		{
			this.val = val;
		}		
	}
	
	public enum ImageEncoding
	{
		Unknown(0),
		JPG(1),
		GIF(2),
		PNG(3),
		BMP(4);
		public final int Value()
		{
			return val;
		}
		private final int val;
		ImageEncoding(int val)
		{
			this.val = val;
		}
	}		
	
	public static StatusCode getStatus(Context context)
	{
		StatusCode code = null;
		Cursor cursor = null; 
		
		try
		{
			String[] columnNames = {"StatusCode"};
			// Passes no selection, so the code comes from the first row the status table returns.
			cursor = context.getContentResolver().query(StatusTable.CONTENT_URI, columnNames, null,null,null);
			
			if(cursor != null && cursor.moveToFirst())
			{
				int columnIndex = cursor.getColumnIndex("StatusCode");
				// Looks the code up by position in declaration order, so a stored 2 gives
				// SDCardFull. A value outside 0 to 6 throws inside the try and ends as null.
				code = StatusCode.class.getEnumConstants()[cursor.getInt(columnIndex)];
			}
			else
			{
				code = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = null;
		}
		if(cursor != null)
			cursor.close();
		
		return code;
	}
	
	public static String getThumbnailPath(String id)
	{
		// Gives <app folder>/thumbnails/<id>, a relative path, since getDataThumbnailsDir adds no
		// storage root.
		final StringBuilder builder = new StringBuilder(getDataThumbnailsDir()).append(File.separator).append(id);
		return builder.toString();
	}
	
	public static String getDataThumbnailsDir()
	{
		final StringBuilder builder = new StringBuilder(getAppFolderName()).append(File.separator).append("thumbnails");
		return builder.toString();
	}	
	
	public static String getSdThumbnailsDir()
	{
		final StringBuilder builder = new StringBuilder(getRootDirectory()).append(File.separator).append("thumbnails");
		return builder.toString();		
	}	
	
	public static String getArtistImagesDir()
	{
		final StringBuilder builder = new StringBuilder(getRootDirectory()).append(File.separator).append("artistImgs");
		return builder.toString();		
	}
	
	public static String getArtistImagePath(String id)
	{
		final StringBuilder builder = new StringBuilder(getArtistImagesDir()).append(File.separator).append(id);
		return builder.toString();
	}
	
	public static String getAppFolderName()
	{
		// Below API level 11 the folder name starts with a dot, so every path built from it points
		// to a different folder on those devices.
		return Build.VERSION.SDK_INT < 11 ? ".valreVel" : "valreVel";
	}
	
	public static String getRootDirectory()
	{
		// With a storage directory <storage>, this yields <storage>/valreVel on API 11 and later.
		final StringBuilder builder = new StringBuilder(StorageUtils.getStorageDirectory().getPath()).append(File.separator).append(getAppFolderName());
		return builder.toString();
	}	
	
	public static String getDatabaseBackupPath()
	{
		// Adds a suffix to the database file name, giving <root>/MediaDatabase.sqlite3.backup
		// beside the live database.
		final StringBuilder builder = new StringBuilder(getDatabasePath()).append(".backup");
		return builder.toString();
	}
	public static String getDatabasePath()
	{
		final StringBuilder builder = new StringBuilder(getRootDirectory()).append(File.separator).append("MediaDatabase.sqlite3");
		return builder.toString();
	}	

}
