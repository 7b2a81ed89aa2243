/*
 * Finds, decodes, scales and caches artwork bitmaps for albums, media items and playlists, and
 * pushes the current track's art to the now-playing view. getArtworkStream tries a fixed chain of
 * sources and returns the first stream that opens; getArtwork feeds that chain to BitmapDecoder,
 * which subsamples, scales and keeps decoded bitmaps in a small shared cache keyed by a kind
 * prefix plus the id. Per-kind sets record ids whose thumbnails could not be made so they are not
 * retried, and updateAlbumArtState clears those sets and cache entries when an album's art
 * changes. Work that touches the shared cache or the failure sets is guarded by synchronizing on
 * them.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.util.Log;

import com.valreVel.helpers.CacheMap;
import com.valreVel.providers.media.DtMediaProviderUtil;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.util.BitmapUtils;
import com.valreVel.util.PresizedInputStream;
import com.valreVel.widget.DTNowPlaying;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class ArtworkUtils {

    private static final String TAG = "ArtworkUtils";
    
	/**
	 * Static holder for one bitmap and its path; both fields are shared by the whole process.
	 */
	static final class Thumbnail {
		public static Bitmap bitmap;
		public static String path;
	}

    /**
     * Stream wrapper whose skip keeps asking the wrapped stream until the full count is skipped or
     * no progress is made.
     */
    public static class SkipInputStream extends FilterInputStream {
        public SkipInputStream(InputStream inStream) {
            super(inStream);
        }

        @Override
        public long skip(long n) throws IOException {
            // The wrapped skip may skip fewer bytes than asked, so the loop accumulates the
            // amount. A step of zero ends it so end of stream cannot spin forever, and the return
            // value can then be less than n.
            long skipped = 0;
            while(skipped < n) {
                long step = in.skip(n - skipped);
                if(step == 0) break;
                skipped += step;
            }
            return skipped;
        }
    }
    
    /**
     * Drawable that paints its bitmap unscaled at the canvas origin with no Paint; alpha and
     * colour filter calls are accepted and ignored, and it always reports itself opaque.
     */
    public static class FastBitmapDrawable extends Drawable {
        private Bitmap mBitmap;

        public FastBitmapDrawable(Bitmap b) {
            mBitmap = b;
        }

        @Override
        public void draw(Canvas canvas) {
            canvas.drawBitmap(mBitmap, 0.0f, 0.0f, null);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
        
        public Bitmap getBitmap() {
            return mBitmap;
        }
    }
    
    /**
     * Supplies a fresh stream on each call; the decoder closes every stream it gets, and a null
     * return makes that decode pass yield null.
     */
    public interface InputStreamFactory {
        public InputStream getInputStream();
    }
    
    public static class BitmapDecoder {
        
        interface Decoder {
            public Bitmap decode(Options options);
        };
        
        /**
         * Each decode call opens its own stream, so a bounds pass and a pixel pass read two
         * separate streams. An OutOfMemoryError here is logged and null returned; with
         * inJustDecodeBounds set the result is null anyway, but the Options out fields are filled.
         */
        static Decoder getDecoder(final InputStreamFactory streamFactory) {
            return new Decoder() {
                public Bitmap decode(Options options) {
                    Bitmap result = null;
                    InputStream s = streamFactory.getInputStream();
                    if(s != null) {
                        try {
                            result = BitmapFactory.decodeStream(s, null, options);
                        } catch(OutOfMemoryError er) {
                            Log.d(TAG, "Couldn't decode a bitmap from stream due to memory constraints" + er);
                        } finally {
                            try {
                                // Closed in finally so the stream is released whether decoding
                                // succeeded, failed or ran out of memory.
                                s.close();
                            } catch(IOException ex) {
                                // Ignore
                            }
                        }
                    }
                    return result;
                }
            };
        }
        
        public static Bitmap getScaledBitmap(InputStreamFactory isf, int width, int height, String id) {
            return getScaledBitmap(getDecoder(isf), width, height, id);
        }

        protected static Bitmap getScaledBitmap(Decoder decoder, int width, int height, String id) {
            Bitmap b = null;
            // Negative sizes count as zero; when both are zero nothing is decoded and null is
            // returned. One zero side is later derived from the other to keep the aspect ratio.
            if(width < 0) width = 0;
            if(height < 0) height = 0;

            if((width != 0 || height != 0)) {
                // Held for the whole lookup, decode and copy so that an eviction, which recycles
                // the bitmap, cannot happen between fetching a cached bitmap and copying it.
                synchronized(sMRU) {
                    
                    if(id != null)
                        b = sMRU.get(id);

                    int bw = 0;
                    int bh = 0;
                    if(b == null) {
                        
                        // First pass reads only the image bounds; the second pass decodes pixels
                        // with the chosen sample size.
                        Options bitmapOptions = new Options();
                        bitmapOptions.inJustDecodeBounds = true;
                        decoder.decode(bitmapOptions);
        
                        bw = bitmapOptions.outWidth;
                        bh = bitmapOptions.outHeight;
        
                        // Sample size is a power of two picked from half the real size. For a
                        // 2000x1500 image and a max dimension of 300, the halves are 1000x750,
                        // then 500x375 at rate 2, then 250x187 at rate 4, where the loop stops.
                        // The loop continues only while both sides exceed the limit.
                        bw >>= 1;
                        bh >>= 1;
                        int rate = 1;
                        while(bw > ValreVelApplication.getMaxDimension() && bh > ValreVelApplication.getMaxDimension()) {
                            rate <<= 1;
                            bw >>= 1;
                            bh >>= 1;
                        }
                        bitmapOptions.inSampleSize = rate;
                        bitmapOptions.inJustDecodeBounds = false;
                        try {
                            b = decoder.decode(bitmapOptions);
                            // After a real decode, outWidth and outHeight are the subsampled size,
                            // which is what the scaling below compares against.
                            bw = bitmapOptions.outWidth;
                            bh = bitmapOptions.outHeight;
                            // The decoded, unscaled bitmap is cached only when an id is given;
                            // callers never receive this instance, only copies or scaled results.
                            if(b != null && id != null) sMRU.put(id, b);
                        } catch(OutOfMemoryError e) {
                            Log.e(TAG, "RAN OUT OF MEMORY FOR IMAGES!");
                            return null;
                        }
                    } else { 
                        bw = b.getWidth();
                        bh = b.getHeight();
                    }
                    if(b != null) {
                        // Derives the missing side from the bitmap's ratio. For width 120, height
                        // 0 and a 500x375 bitmap, height becomes 120 * 375 / 500 = 90.
                        if(width == 0) width = height * bw / bh;
                        if(height == 0) height = width * bh / bw;

                        if((width != 0 && height != 0) && (bw != width || bh != height)) {
                            // This is the scaling part
                            Bitmap tmp;
                            try {
                                tmp = BitmapUtils.createScaledBitmap(b, width, height, true);
                            } catch(OutOfMemoryError er) {
                                Log.e(TAG, "No more memory to create a bitmap", er);
                                return null;
                            }
                            // If the scaler returns the same object, it is copied so the caller
                            // does not hold the cached bitmap, which is recycled when evicted.
                            if(tmp == b) {
                                b = tmp.copy(b.getConfig(), b.isMutable());
                            } else {
                                b = tmp;
                            }
                        } else {
                            // No scaling needed; hand out a copy so the cached bitmap stays intact
                            b = b.copy(b.getConfig(), b.isMutable());
                        }
                    }
                }
            }
            return b;
        }
    }

	/**
	 * Selects the provider URI, the cache key prefix and the failure set; Video, Audio and Photo
	 * share the item handling.
	 */
	public static enum ArtworkKind { Album, Audio, Video, Photo, Playlist };
	
	public static class ArtRequest {
		/**
		 * Distinct powers of two, so several sources can be OR-ed into one int.
		 */
		public static final int ART_INTERNAL_BY_MEDIA = 0x1;
		public static final int ART_INTERNAL_BY_ALBUM = 0x2;
		public static final int ART_EMBEDDED = 0x4;
		public static final int ART_EXTERNAL_BY_MEDIA = 0x8;
		public static final int ART_EXTERNAL_BY_SONG = 0x10;

		public boolean inFetchBitmap;
		public Bitmap outBitmap;
		public long inOutAlbumId;
		public long inSongId;
		public int inOutArtType;		
	}
	
	/**
	 * Shared decode cache, sized 2 at construction. When the parent class decides the eldest entry
	 * goes, its bitmap is recycled here, which is why getScaledBitmap hands out copies. It locks
	 * on itself, the same monitor callers take with synchronized(sMRU).
	 */
	private static final CacheMap<String, Bitmap> sMRU = new CacheMap<String, Bitmap>(2) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			Log.d(TAG, "Entering removeEldestEntry");
			synchronized(this) {
				Bitmap b = eldest.getValue();
				boolean result = super.removeEldestEntry(eldest);
				if(result) {
					if(b != null && !b.isRecycled()) {
						Log.d(TAG, "EldestEntryRemoval Recycling " + b);
						b.recycle();
					}
				};
				return result;
			}
		}
	};

	/**
	 * Ids whose thumbnail creation produced no bitmap; createThumbnailAndGetPath skips them, and
	 * updateAlbumArtState removes them again.
	 */
	private static final Set<Long> sFailedAlbumArtCache = new HashSet<Long>();
    private static final Set<Long> sFailedMediaArtCache = new HashSet<Long>();
    private static final Set<Long> sFailedPlaylistArtCache = new HashSet<Long>();

	/**
	 * Album and Playlist each have their own set, while Video, Audio and Photo share the media
	 * set. The default throws for any constant not listed.
	 */
	private static Set<Long> getFailedCacheFromKind(ArtworkKind artworkKind) {
		Set<Long> failedCache;
		switch (artworkKind) {
		case Album:
			failedCache = sFailedAlbumArtCache;
			break;
		case Video:
		case Audio:
		case Photo:
			failedCache = sFailedMediaArtCache;
			break;
        case Playlist:
            failedCache = sFailedPlaylistArtCache;
            break;
		default:
			throw new UnsupportedOperationException("Unknown artworkKind" + artworkKind);
		}
		return failedCache;
	}
	
	/**
	 * Builds a thumbnail for a Video or Photo item, stores it through the media provider, and
	 * returns the stored path, or null when the id was already in the media failure set or no
	 * bitmap could be made.
	 */
	private static String createThumbnailAndGetPath(Context c, long id, ArtworkKind artworkKind) {
		String path = null;

		final Context context = c;
        final long finalId = id;
		
		Set<Long> failedCache = getFailedCacheFromKind(ArtworkKind.Photo);
		if(!failedCache.contains(id)) {
			Bitmap bm;
			switch (artworkKind) {
			case Video:
				bm = createVideoThumbnail(c, id);
				break;
			case Photo:
				// Photos are decoded to 120 wide with the height derived from the ratio, under the
				// same "item" cache key that getArtwork uses for this id.
				bm = BitmapDecoder.getScaledBitmap(new InputStreamFactory() {
                    public InputStream getInputStream() {
                        InputStream stream;
                        try {
                            stream = context.getContentResolver().openInputStream(DtMediaStore.Media.getContentUri(finalId));
                        } catch (IOException ex) {
                            Log.d(TAG, "Couldn't get photo data " + finalId, ex);
                            stream = null;
                        }
                        return stream;
                    }
                }, 120, 0, "item" + id);
                break;
            default:
                throw new UnsupportedOperationException("Don't know how to make thumbnails of type " + artworkKind);
			}
			if(bm != null) {
				// Only a successful bitmap is written; a null one puts the id in the failure set
				// so later calls return null at once.
				path = DtMediaProviderUtil.writeMediaThumbnail(context.getContentResolver(), id, bm);
			} else {
				Log.e(TAG, "Didn't get a thumbnail");
				failedCache.add(id);
			}
		}
		return path;
	}
	
	/**
	 * Creates a thumbnail bitmap for the video with the given media id, using the platform's
	 * hidden ThumbnailUtils (or older ThumbnailUtil) class via reflection.
	 */
	private static Bitmap createVideoThumbnail(Context c, long id) {
		Bitmap b = null;
		Cursor cursor = null;

        String path;
		try {
		    // The row's LocalPath is read under the alias Location. If no row matches, reading the
		    // column throws, which is caught below and gives null.
		    cursor = c.getContentResolver().query(DtMediaStore.Media.CONTENT_URI, new String[] { "LocalPath AS Location" }, "_id=" + id, null, null);
		    cursor.moveToFirst();
            path = DtMediaProviderUtil.externalStoragePathFromLocation(cursor.getString(cursor.getColumnIndex("Location")));
		} catch (final Exception ex) {
		    Log.e(TAG, "Couldn't find video path: " + ex);
		    return null;
		} finally {
		    if(cursor != null) cursor.close();
		}
		
		try
		{
			// The newer class takes a path and a kind, so MICRO_KIND is passed as the kind
			// argument.
			Class<?> tuClass = Class.forName("android.media.ThumbnailUtils");
			//Define the method signature
			Method m = tuClass.getDeclaredMethod("createVideoThumbnail", String.class, int.class);
			//Allow reflection of a private method
			m.setAccessible(true);
			//Grab our bitmap!
			
			Object bitmap = m.invoke(null, path, MICRO_KIND);
			b = bitmap instanceof Bitmap ? (Bitmap) bitmap : null;
		}
		catch( ClassNotFoundException e )
		{
			//fall back to the older ThumbnailUtil class
			try
			{
				// Reached only when the newer class is absent; the older one takes just the path.
				Class<?> tuClass = Class.forName("android.media.ThumbnailUtil");
				//Define the method signature
				Method m = tuClass.getDeclaredMethod("createVideoThumbnail", String.class);
				//Allow reflection of a private method
				m.setAccessible(true);
				//Grab our bitmap!
				Object bitmap = m.invoke(null, path);
				b = bitmap instanceof Bitmap ? (Bitmap) bitmap : null;
			}
			catch( Exception ex ) {
				Log.e(TAG, "Failed to use ThumbnailUtil createVideoThumbnail method", ex);
				b = null;
			}
		}
		catch( Exception e )
		{
			Log.e(TAG, "Failed to use ThumbnailUtil[s] createVideoThumbnail method", e);
			b = null;
		}
		return b;
	}
	
    /**
     * Deletes the album's art rows first; if none were deleted it throws FileNotFoundException
     * before the scaled copy or the caches are touched.
     */
    public static void removeArtwork(Context context, ContentResolver cr, long album_id) throws FileNotFoundException {

    	if(cr.delete(DtMediaStore.Album.getAlbumArtUri(album_id), null, null) == 0) {
    		throw new FileNotFoundException();
    	}
    	ScaledAlbumArtwork.removeArtwork(context, album_id);
        updateAlbumArtState(context, album_id);
    }
    
    /**
     * Tell ArtworkUtils that the artwork for an album has changed (or is missing), and that it
     * should update caches and check for updated information.
     * 
     * @param c Context
     * @param val album id
     */
    public static void updateAlbumArtState(Context c, long val) {
        // Clearing the failure flag and the cached bitmap makes the next request go back to the
        // provider instead of returning the stale result.
        synchronized (sFailedAlbumArtCache) {
            sFailedAlbumArtCache.remove(val);
        }
        synchronized (sMRU) {
            sMRU.remove("album" + val);
        }
        
        Cursor cursor = null;
        try {
            // Every media row in the album also has its media failure flag and its "item" cache
            // entry cleared, since item artwork can come from the album.
            cursor = c.getContentResolver().query(DtMediaStore.Media.getContentUri(), new String[]{"_id"}, "AlbumId=" + val, null, null);
            if(cursor != null) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long id = cursor.getLong(0);
                    synchronized (sFailedAlbumArtCache) {
                        sFailedMediaArtCache.remove(id);
                    }
                    synchronized (sMRU) {
                        sMRU.remove("item" + id);
                    }
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }   
    }
    
    private static final int MICRO_KIND = 3;

    /**
     * Album ids are used directly and item ids are mapped to their album; Playlist leaves the id
     * at -1 and skips the pre-scaled lookup.
     */
    public static Bitmap getArtworkPreferPrescaled(Context context, long id, ArtworkKind artworkKind, int width, int height) {
        long albumId = -1;
        
        switch (artworkKind) {
        case Album:
            albumId = id;
            break;
        case Video:
        case Audio:
        case Photo:
            albumId = DtMediaProviderUtil.getAlbumForSong(context.getContentResolver(), id);
            break;
        }
        
        Bitmap bm = null;

        if (albumId != -1) {
            // The pre-scaled stream is chosen by width only and decoded at its stored size,
            // without scaling to the requested width and height.
            InputStream preCachedStream = ScaledAlbumArtwork.streamForAlbum(context, albumId, width);
            
            if(preCachedStream != null) {
                long start = System.currentTimeMillis();
                bm = BitmapFactory.decodeStream(preCachedStream);
                try {
                    preCachedStream.close();
                } catch (IOException e) {
                    // Ignore
                }
                long end = System.currentTimeMillis();
                Log.d(TAG, "Decoded precached stream: " + bm + " in " + (end - start) + "ms");
            }
        }

        // Falls back to the full source chain and scaler when there is no pre-scaled art or it
        // failed to decode.
        if (bm == null) {
            Log.d(TAG, "Try internal");
            long start = System.currentTimeMillis();
            bm = getArtwork(context, id, artworkKind, width, height);
            long end = System.currentTimeMillis();
            Log.d(TAG, "Decoded uncached stream: " + bm + " in " + (end - start) + "ms");
        }
        
        return bm;
    }

    public static Bitmap getArtwork(final Context context, final long itemId, final ArtworkKind artworkKind, int width, int height) {
        Log.d(TAG, "Calling getArtwork " + itemId + ", " + artworkKind + ", " + width + ", " + height);

        // Cache keys carry a kind prefix so an album and an item with the same numeric id do not
        // collide. Video, Audio and Photo share the "item" prefix.
        String id;
        switch (artworkKind) {
        case Album:
            id = "album" + itemId;
            break;
        case Video:
        case Audio:
        case Photo:
            id = "item" + itemId;
            break;
        case Playlist:
            id = "playlist" + itemId;
            break;
        default:
            throw new UnsupportedOperationException("Unknown artworkKind" + artworkKind);
        }

        // On a cache miss the factory is called twice, once for bounds and once for pixels, so the
        // source chain in getArtworkStream runs twice.
        Bitmap b = BitmapDecoder.getScaledBitmap(new InputStreamFactory() {
            public InputStream getInputStream() {
                InputStream res = ArtworkUtils.getArtworkStream(context, itemId, artworkKind, true);
                return res;
            }

        }, width, height, id);

        // Last resort for videos: a thumbnail is generated, stored in the provider for next time,
        // and returned as made, without the requested scaling.
        if (b == null && artworkKind == ArtworkKind.Video) {
            b = createVideoThumbnail(context, itemId);
            if (b != null)
                DtMediaProviderUtil.writeMediaThumbnail(context.getContentResolver(), itemId, b);
        }
        return b;
    }
    
    /**
     * getSizeField is not for general use. It's used to find sizes of videos and photos, which are counted by
     * thumbnail size. Counts, querys, caches, etc. the size of an embedded thumbnail.
     * 
     * @param resolver ContentResolver used for find the image
     * @param uri uri of the image thumbnail
     * @return the size of the thumbnail, if found; -1 if it was looked up but not found.
     */
    private static int getSizeField(final ContentResolver resolver, final Uri uri) {
        final Cursor sizeCursor = resolver.query(uri,
                new String[] { "MediaThumbnails._id", "MediaThumbnails.Size" }, null, null, null);
        if (sizeCursor == null) {
            return -1;
        } else if (sizeCursor.getCount() > 1) {
            Log.e(TAG, "You can't call getSizeField for uris that map to multiple entries");
            sizeCursor.close();
            return -1;
        } else if (sizeCursor.moveToFirst()) {
            // A stored Size is returned directly; otherwise it is computed once and written back.
            if(!sizeCursor.isNull(1)) {
                int siz = sizeCursor.getInt(1);
                sizeCursor.close();
                return siz;
            } else {
                long id = sizeCursor.getLong(0);
                sizeCursor.close();
                try {
                    final String filename = DtMediaProviderUtil.getThumbnailNameFromUri(resolver, uri);
                    final ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
                    // Size is the decoded byte count, so the whole decoder stream is read in
                    // 4096-byte chunks and counted. Column 0 gives the thumbnail row that receives
                    // the value.
                    final InputStream sizer = DtMediaProviderUtil.getDecoderInputStream(resolver.openInputStream(uri), filename,
                    (int)fd.getStatSize());
                    fd.close();
                    int total = 0;
                    byte[] b = new byte[4096];
                    int read;
                    while((read = sizer.read(b, 0, 4096)) > 0) {
                        total += read;
                    }
                    sizer.close();
                    final ContentValues cv = new ContentValues(1);
                    cv.put("Size", total);
                    resolver.update(DtMediaStore.Media.Thumbnails.getThumbnailUri(id),
                            cv, null, null);
                    return total;
                } catch (IOException iox) {
                    Log.e(TAG, "Error looking up size for " + uri, iox);
                    return -1;
                }
            }
        } else {
            sizeCursor.close();
            return -1;
        }
    }

    private static InputStream getArtFromMediaFile(final Context context, final long itemId) {
        InputStream result = null;
        Cursor cursor = null;
        ParcelFileDescriptor pfd = null;
        
        try {
            // Uses the platform MediaScanner's extractAlbumArt, a hidden method, by reflection;
            // any failure along the way is logged and null returned.
            Class<?> mediaScannerClass = Class.forName("android.media.MediaScanner");
            
            // Look up the hidden extractAlbumArt method of MediaScanner
            Method extractAlbumArt = mediaScannerClass.getDeclaredMethod("extractAlbumArt", FileDescriptor.class);
            extractAlbumArt.setAccessible(true);

            Constructor<?> constructor = mediaScannerClass.getDeclaredConstructor(Context.class);
            
            if(extractAlbumArt != null) {
                // Instantiate a MediaScanner to call the method on
                Object scanner = constructor.newInstance(context);
                
                // Now get all the files for this song
                cursor = context.getContentResolver().query(DtMediaStore.Media
                        .getContentUri(itemId), new String[] {
                        "LocalPath AS Location"},
                        null, null, null);

                cursor.moveToFirst();
                // The first existing file that yields art wins and its bytes are returned as an
                // in-memory stream; files that are missing or have no art are skipped.
                while(!cursor.isAfterLast()){
                // try each one to see if it has art
                    String path = DtMediaProviderUtil.externalStoragePathFromLocation(cursor.getString(0));
                    File f = new File(path);
                    if (f.exists()) {
                    	pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                        byte[] array = (byte[]) extractAlbumArt.invoke(scanner, pfd.getFileDescriptor());
                        if(array != null) {
                            result = new ByteArrayInputStream(array);
                            break;
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Couldn't get artwork directly", e);
        } finally {
            if(pfd != null) {
            	try {
            		pfd.close();
            	} catch(IOException io) {
            		Log.e(TAG, "Error closing media file", io);
            	}
            }
            if(cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * A bounds-only decode reads just the header to learn the MIME type; outMimeType stays null
     * when the data is not a format BitmapFactory recognises.
     */
    private static String probeMimeType(ParcelFileDescriptor fd) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, options);
        String mimeType = options.outMimeType;
        return mimeType;
    }

    public static boolean hasInternalArtwork(Context context, long itemId) {
        return hasArtwork(context, itemId, "#internal");
    }
    
    public static boolean hasArtwork(Context context, long itemId) {
        return hasArtwork(context, itemId, "");
    }

    /**
     * The "#internal" fragment asks the provider only for a stored thumbnail. Without it, a
     * missing thumbnail falls back to extracting art from the media file itself, which reads the
     * file.
     */
    private static boolean hasArtwork(Context context, long itemId, String type) {
        final Uri uri = Uri.parse(DtMediaStore.Media.Thumbnails.getThumbnailUri(itemId) + type);
        Log.d(TAG, "Uri: " + uri.toString());
        final String path = 
            DtMediaProviderUtil.getThumbnailNameFromUri(context.getContentResolver(), uri);
        if (path == null && ! "#internal".equals(type)) {
            return getArtFromMediaFile(context, itemId) != null;
        } else {
            return path != null;
        }
    }
	
	/**
	 * Sources are tried in order, returning the first that opens: the internal thumbnail, art
	 * embedded in an audio file, the "#external" thumbnail, an album's first track, then for Video
	 * or Photo a newly created thumbnail when createThumbnails is set. An id of -1 returns null at
	 * once.
	 */
	public static InputStream getArtworkStream(final Context context, final long itemId, final ArtworkKind artworkKind, boolean createThumbnails) {
	    if (itemId == -1) return null;
	    final ContentResolver resolver = context.getContentResolver();
	    InputStream result = null;
	    int size = -1;

        Uri baseUri = null;
        switch (artworkKind) {
        case Album:
            baseUri = DtMediaStore.Album.getAlbumArtUri(itemId);
            break;
        case Video:
        case Audio:
        case Photo:
            baseUri = DtMediaStore.Media.Thumbnails.getThumbnailUri(itemId);
            break;
        case Playlist:
            baseUri = DtMediaStore.MediaCollections.Thumbnails.getThumbnailUri(itemId);
            break;
        default:
            throw new UnsupportedOperationException("Unknown artworkKind" + artworkKind);
        }
        if (baseUri != null) {
            final Uri uri = Uri.parse(baseUri + "#internal");
            try {
                final String path = DtMediaProviderUtil.getThumbnailNameFromUri(resolver, uri);
                if(path != null) {
                
                    final ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "r");
                    String mimeType = null;
                    if(fd != null)
                        mimeType = probeMimeType(fd);
                    // A stored file with no recognised image type is read through the provider's
                    // decoder stream. It is wrapped with the size from getSizeField so readers
                    // know the decoded length; other files are opened directly.
                    if(fd != null && (mimeType == null || "application/octet-stream".equals(mimeType))) {
                        result = DtMediaProviderUtil.getDecoderInputStream(resolver.openInputStream(uri), path, (int)fd.getStatSize());
                        size = getSizeField(resolver, uri);
                        try {
                            fd.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                        if (result != null)
                            result = new PresizedInputStream(result, size);
                    } else {
                        if(fd != null) {
                            try {
                                fd.close();
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                        
                        result = resolver.openInputStream(uri);
                    }
                } else {
                    // With no thumbnail name the URI is still opened; a FileNotFoundException just
                    // moves on to the next source.
                    result = resolver.openInputStream(uri);
                }
            } catch (FileNotFoundException e) {
            }
            if (result != null) return result;
        } // if baseUri != null

        if (artworkKind.equals(ArtworkKind.Audio)) {
            Log.d(TAG, "Trying to get art directly from file");
            result = getArtFromMediaFile(context, itemId);
            if (result != null) return result;
        }
        
        if (baseUri != null) {
            final Uri uri = Uri.parse(baseUri + "#external");
            try {
                result = resolver.openInputStream(uri);
            } catch (FileNotFoundException e) {
            }
            if (result != null) return result;
        }
        
        // Albums with no art of their own borrow it from their lowest-numbered track. "LIMIT 1" is
        // appended to the sort order so only that row comes back. The recursive call uses Audio,
        // whose chain has no album step, so the recursion is one level deep.
        if(artworkKind == ArtworkKind.Album) {
            final Cursor cursor =
                context.getContentResolver().query(DtMediaStore.Media.CONTENT_URI,
                                                   new String[] { BaseColumns._ID }, "AlbumId=?",
                                                   new String[] { String.valueOf(itemId) }, 
                                                   "TrackNumber ASC "
                                                   + "LIMIT 1");
            if (cursor != null) {
                try {
                    if(cursor.moveToNext()) {
                        long audioId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                        result = getArtworkStream(context, audioId, ArtworkKind.Audio, createThumbnails);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "error looking up first track in album", e);
                } finally {
                    cursor.close();
                }
                if (result != null) return result;
            }
        }
        
        if(createThumbnails && (artworkKind == ArtworkKind.Video || artworkKind == ArtworkKind.Photo)) {
            try {
                String path = createThumbnailAndGetPath(context, itemId, artworkKind);
                if(path != null) {
                    // The stored path is turned into an external storage path before opening, as
                    // with other LocalPath values.
                    result = new FileInputStream(DtMediaProviderUtil.externalStoragePathFromLocation(path));
                }
            } catch(Exception ex) {
                Log.e(TAG, "Failed to create video thumbnail", ex);
            }
        }
        return result;
	}

	/**
	 * One default drawable is kept and rebuilt only on first use or when playback switches between
	 * a station and ordinary tracks.
	 */
	private static BitmapDrawable mDefaultNowPlayingArtwork = null;
	private static boolean mDefaultArtIsRadio = false;
	private static void setDefaultArt(MediaPlaybackService service, Context ctx) {
		// A station id other than -1 selects the radio image; otherwise the album-art placeholder
		// is used.
		if(service.getStationId() != -1) {
			if(!mDefaultArtIsRadio || mDefaultNowPlayingArtwork == null) {
				mDefaultNowPlayingArtwork =
					new BitmapDrawable(BitmapFactory.decodeResource(
							ctx.getResources(),R.drawable.grid_radio));
				mDefaultArtIsRadio = true;
			}
		} else {
			if(mDefaultArtIsRadio || mDefaultNowPlayingArtwork == null) {
				mDefaultNowPlayingArtwork =
					new BitmapDrawable(BitmapFactory.decodeResource(
							ctx.getResources(),R.drawable.now_playing_albumart));
				mDefaultArtIsRadio = false;
			}
		}
	}
	
	public static void updateNowPlayingArtwork(final Activity activity, final long id) {
		// Decoding runs on a new thread; only the view update is posted to the UI thread.
		new Thread() {
			public void run() {
				final MediaPlaybackService service = MusicUtils.sService;
				if(service == null) return;
	    		// Requests square art at the list size and prefers the pre-scaled album copy.
	    		Bitmap bm = getArtworkPreferPrescaled(activity.getApplicationContext(), id,
	    		        ArtworkKind.Audio, ScaledAlbumArtwork.getListArtworkSize(activity),
	    		        ScaledAlbumArtwork.getListArtworkSize(activity));
	    		
	    		// Checked here and again on the UI thread, because the track can change during
	    		// decoding or while the runnable waits; stale art is dropped either time.
	    		if(id == service.getCurrentId()) {
	    			final BitmapDrawable btmp;
	    		    if(bm == null) {
	    		        // A null bitmap shows the shared default drawable, chosen by whether a
	    		        // station is playing.
	    		        setDefaultArt(service, activity);
	    		        btmp = mDefaultNowPlayingArtwork;
	    		    } else {
	    		        btmp = new BitmapDrawable(bm);
	    		        btmp.setAntiAlias(true);
	    		    }
	    		    activity.runOnUiThread(new Runnable() {
	    		        @Override
	    		        public void run() {
	    			        if(id == service.getCurrentId()) {
	    			            DTNowPlaying np = (DTNowPlaying)activity.findViewById(R.id.nowplaying);
	    			            if(np != null) {
	    			                np.setArtwork(btmp.getBitmap());
	    			            }
	    			        }
	    		        }
	    		    });
	    		} 
			}
		}.start();
	}

}
