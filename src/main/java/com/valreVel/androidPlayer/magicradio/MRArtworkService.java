/*
 * Builds, caches and prunes artwork images for radio songs and stations as an Android started
 * service. Callers use the static enqueue helpers, which start the service with an action and
 * extras. handleStart copies each intent into one of two maps keyed by start id and makes sure the
 * matching ArtworkTask is running on the shared pool. processIntent handles one intent: it
 * broadcasts a started event, downloads or composes a bitmap, writes it as Big, Medium and Small
 * JPEG files, and broadcasts the resulting key. Static helpers check, delete and periodically
 * prune those files, with timestamps kept in the default SharedPreferences.
 */
package com.valreVel.androidPlayer.magicradio;

import static com.valreVel.providers.magicradio.shared.DtMagicRadioStore.Size.Big;
import static com.valreVel.providers.magicradio.shared.DtMagicRadioStore.Size.Medium;
import static com.valreVel.providers.magicradio.shared.DtMagicRadioStore.Size.Small;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.valreVel.androidPlayer.ArtKind;
import com.valreVel.androidPlayer.ArtworkKeyV2;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.Size;
import com.valreVel.providers.magicradio.shared.DtMagicRadioStore.StationType;
import com.valreVel.providers.magicradio.shared.StationUris;
import com.valreVel.util.NetworkUtils;
import com.valreVel.util.TaskExecutor;
import com.eldavia.api.v4.EldaViaException;
import com.eldavia.api.v4.k;
import com.eldavia.api.v4.l;
import com.eldavia.api.v4.m;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MRArtworkService extends Service
{
	private final static String TAG = "MRArtworkService";
	private final static String generalTag = "General";
	private final static String songTag = "Song";
	
	/**
	 * Holds the start id of the most recent handleStart call; each new start overwrites it.
	 */
	int startId = -1;
	
	/**
	 * Pending copies of start intents keyed by start id, filled by handleStart. Song-create
	 * intents go to songIntents and every other action goes to stationIntents. A repeated id only
	 * logs an error and then replaces the earlier entry.
	 */
	HashMap <Integer, Intent> songIntents = new HashMap <Integer, Intent>();
	HashMap <Integer, Intent> stationIntents = new HashMap <Integer, Intent>();
	
	/**
	 * Two core threads, up to ten in total, and extra idle threads end after 999 ms.
	 * ThreadPoolExecutor adds threads beyond the core two only once the 100-slot queue is full,
	 * and with the default policy it rejects work when both are exhausted.
	 */
	ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 10, 999, TimeUnit.MILLISECONDS,
		    new ArrayBlockingQueue<Runnable>(100));
	/**
	 * One task per queue; runTaskFor replaces it once it is finished or cancelled, because an
	 * AsyncTask instance can run only once.
	 */
	ArtworkTask generalTask = new ArtworkTask(this, generalTag);
	ArtworkTask songTask = new ArtworkTask(this, songTag);
	
	Handler handler = new ArtworkHandler(this);
	
	/**
	 * JPEG quality passed to Bitmap.compress: 85 for station files, 95 for song files.
	 */
	private final static int stationJpegQuality = 85;
	private final static int songJpegQuality = 95;
	
	private static FileFilter artworkFileFilter = new ArtworkFileFilter();
	private static Comparator<File> newestFirst = new NewestFirstComparator();
	private static Comparator<File> oldestFirst = new OldestFirstComparator();
	
	/**
	 * Preference key for the last song cleanup; isSongCleanupDue reads it and processIntent writes
	 * it after a cleanup.
	 */
	private static final String LAST_ARTWORK_CLEANUP = "LastSongArtworkCleanupTime";
	
	/**
	 * Builds an explicit intent whose action and extras are read back by handleStart and
	 * buildSongArtwork. startService returns the started component, or null if it cannot be found.
	 * Being static synchronized, this method and enqueueStationArtwork lock the same class object.
	 */
	public synchronized static ComponentName enqueueSongArtwork(Context context, String songKey, String imageUrl)
	{
		Intent intent = new Intent(context, MRArtworkService.class);
		
		intent.setAction("com.valreVel.androidPlayer.magicradio.artwork.song.create");
		intent.putExtra("SongId", songKey);
		intent.putExtra("SongArtworkUrl", imageUrl);
		
		return context.startService(intent);
	}
	
	/**
	 * The station id travels as a long extra, which buildStationArtwork reads with getLong.
	 */
	public synchronized static ComponentName enqueueStationArtwork(Context context, long id)
	{
		Intent intent = new Intent(context, MRArtworkService.class);
		
		intent.setAction("com.valreVel.androidPlayer.magicradio.artwork.station.create");
		intent.putExtra("StationId", id);
		
		return context.startService(intent);
	}
	
	/**
	 * True only when all three size files exist; unlike hasSongArtwork, an empty file still counts
	 * here.
	 */
	public static boolean hasStationArtwork(long stationId) 
	{
		String bigPath = DtMagicRadioStore.getStationFilePathForSize(stationId, Big);
	    String mediumPath = DtMagicRadioStore.getStationFilePathForSize(stationId, Medium);
	    String smallPath = DtMagicRadioStore.getStationFilePathForSize(stationId, Small);
	    File bigFile = new File(bigPath);
	    File mediumFile = new File(mediumPath);
	    File smallFile = new File(smallPath);
	    if (!bigFile.exists() || !mediumFile.exists() || !smallFile.exists())
	    {
	    	return false;
	    }
		return true;
	}
	
	/**
	 * Deletes Small, then Medium, then Big, and folds each outcome into felt. A file that does not
	 * exist counts as success, so the result is false only when an existing file fails to delete.
	 * Example: Small missing, Medium delete fails, Big deleted gives felt false and result false.
	 */
	public static boolean deleteStationArtwork(long stationId)
	{
		String bigPath = DtMagicRadioStore.getStationFilePathForSize(stationId, Big);
	    String mediumPath = DtMagicRadioStore.getStationFilePathForSize(stationId, Medium);
	    String smallPath = DtMagicRadioStore.getStationFilePathForSize(stationId, Small);
	    
	    File bigFile = new File(bigPath);
	    File mediumFile = new File(mediumPath);
	    File smallFile = new File(smallPath);
	    
	    boolean result = true;
	    boolean felt = true;
		if (smallFile.exists())
	    {
	    	felt = smallFile.delete();
	    }
	    if (mediumFile.exists())
	    {
	    	felt = mediumFile.delete() && felt;
	    }
	    if (bigFile.exists())
	    {
	    	result = bigFile.delete() && felt;
	    }
	    else
	    {
	    	result = felt;
	    }
	    
	    return result;
	}
	
	/**
	 * Each of the three song files must exist and be non-empty.
	 */
	public static boolean hasSongArtwork(String songId)
	{
		return (hasArtworkFile(songId, Big) && hasArtworkFile(songId, Medium) && hasArtworkFile(songId, Small));
	}
	
	/**
	 * Same rule as deleteStationArtwork, in Big, Medium, Small order.
	 */
	public static boolean deleteSongArtwork(String songId)
	{
		String bigPath = DtMagicRadioStore.getSongFilePathForSize(songId, Big);
	    String mediumPath = DtMagicRadioStore.getSongFilePathForSize(songId, Medium);
	    String smallPath = DtMagicRadioStore.getSongFilePathForSize(songId, Small);
	    
	    File bigFile = new File(bigPath);
	    File mediumFile = new File(mediumPath);
	    File smallFile = new File(smallPath);
	    
	    boolean result = true;
	    boolean felt = true;
		if (bigFile.exists())
	    {
			felt = bigFile.delete();
	    }
	    if (mediumFile.exists())
	    {
	    	felt = mediumFile.delete() && felt;
	    }
	    if (smallFile.exists())
	    {
	    	result = smallFile.delete() && felt;
	    }
	    else
	    {
	    	result = felt;
	    }
	    
	    return result;
	}
	
	/**
	 * Scans only the Big song directory and treats each file name as the song id, so all three
	 * sizes are removed together. The first pass deletes every file whose modification time is
	 * ahead of the clock. The second pass deletes files older than the limit, oldest first, and
	 * stops once kept minus deleted is five or less. Returns the deletions from both passes; the
	 * context argument is not read.
	 */
	public static int cleanupSongArtwork(Context context) {
		String bigPath = DtMagicRadioStore.getSongDirectory(Big);
		int deleted = 0;
		int kept = 0;
		File bigDir = new File(bigPath);
		File[] files = bigDir.listFiles(artworkFileFilter);
		if (files != null && files.length >= 1) {
			Arrays.sort(files, newestFirst);
			for (File f : files) {
				long now = System.currentTimeMillis();
				if (now - f.lastModified() < 0) { // From the distant future apparently.
					deleteArtworkFiles(f.getName());
					++deleted;
				}
			}
			// Re-listing makes kept exclude the files already removed in the first pass.
			File[] files2 = bigDir.listFiles(artworkFileFilter);
			if (files2 != null && files2.length >= 1)
			{
				kept = files2.length;
				// Oldest first, so the oldest files go before the cap stops the loop.
				Arrays.sort(files2, oldestFirst);
				for (File f : files2)
				{
					// Example: 10 files remain after pass one with nothing deleted, all older than
					// the limit; five are deleted and the loop stops at deleted 5.
					if (kept - deleted <= 5)
					{
						break;
					}
					long now = System.currentTimeMillis();
					if (now - f.lastModified() > 900000) // Older than 15 minutes, delete.
					{
						deleteArtworkFiles(f.getName());
						++deleted;
					}
				}
			}
		}
		
		return deleted;
	}
	
	/**
	 * Takes a Big-directory file name and uses it as the song id for all three paths; failed
	 * deletions are ignored.
	 */
	private static void deleteArtworkFiles(String fileId) {
		String bigPath = DtMagicRadioStore.getSongFilePathForSize(fileId, Big);
	    String mediumPath = DtMagicRadioStore.getSongFilePathForSize(fileId, Medium);
	    String smallPath = DtMagicRadioStore.getSongFilePathForSize(fileId, Small);
	    
	    File bigFile = new File(bigPath);
	    File mediumFile = new File(mediumPath);
	    File smallFile = new File(smallPath);
	    
	    if (bigFile.exists())
	    {
	    	bigFile.delete();
	    }
	    if (mediumFile.exists())
	    {
	    	mediumFile.delete();
	    }
	    if (smallFile.exists())
	    {
	    	smallFile.delete();
	    }
	}
	
	private static boolean isSongCleanupDue(Context context) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// With no stored time, the default 0 makes the first check due at once.
		final long lastCleanup = prefs.getLong(LAST_ARTWORK_CLEANUP, 0);
		return (System.currentTimeMillis() - lastCleanup > 1800000); // Only do cleanup every 1/2 hour at most.
	}
	
	/**
	 * Re-enqueues station artwork for any station missing one of its three files. The stored time
	 * is updated only when the station cursor is non-null, so a failed query is retried on the
	 * next call.
	 */
	public static void refreshStationArtwork(Context context)
	{
		// Only do this every four hours.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final long lastCheckTime = prefs.getLong("LastStationArtworkCheckTime", 0);
		
		if (System.currentTimeMillis() - lastCheckTime > 4 * DateUtils.HOUR_IN_MILLIS
				|| lastCheckTime > System.currentTimeMillis()) // If the clock is set way in the past
		{
			// Get all stations.
			Cursor cursor = MagicRadioLibrary.queryStations(context);
			if (cursor != null)
			{
				while (cursor.moveToNext())
				{
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					
					// Does it still have artwork?
					boolean missingArtwork = !hasStationArtwork(id);
					
					// If not, re-create it.
					if (missingArtwork)
					{
						// Each missing station gets its own service start and is rebuilt
						// asynchronously; the log below reports the state before that rebuild.
						MRArtworkService.enqueueStationArtwork(context, id);
					}
					Log.d(TAG, "Artwork check for station " + id + ": " + !missingArtwork);
				}
				cursor.close();
				// commit writes synchronously, so the timestamp is stored before this method
				// returns.
				prefs.edit().putLong("LastStationArtworkCheckTime", System.currentTimeMillis()).commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds.
        return true;
	}

	final void finishService()
	{
		stopSelf();
	}
	
	@Override
	public void onStart(Intent intent, int startId) 
	{
		// Older platforms call onStart directly. onStartCommand does not call super, so on newer
		// platforms each start reaches handleStart once.
		handleStart(intent, startId);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		handleStart(intent, startId);
		
		// START_STICKY lets the system recreate the service after it is killed, possibly with a
		// null intent, which handleStart ignores.
		return START_STICKY;
	}
	
	private void handleStart(Intent intent, int startId)
	{
		if (intent == null)
		{
			Log.d(TAG, "handleStart received a null Intent.");
			return;
		}
		
		// Log the service start command.
		Log.d(TAG, "Handling service start action: " + intent.getAction());
		Bundle extras = intent.getExtras();
		// Song intents carry no StationId, so getLong returns 0 and this logs 0 for them.
		Log.d(TAG, " -> for station: " + extras.getLong("StationId"));
		
		this.startId = startId;
		
		// Keep a copy of the intent.
		final Intent c = new Intent(intent);
		if (c.getAction().equals("com.valreVel.androidPlayer.magicradio.artwork.song.create"))
		{
			// Put the command on the song queue.
			if (songIntents.containsKey(startId))
			{
				Log.e(TAG, "Service start command received a duplicate start id");
			}
			songIntents.put(startId, c);
			this.runTaskFor(songTag);
		} 
		else
		{
			if (stationIntents.containsKey(startId))
			{
				Log.e(TAG, "Service start command received a duplicate start id");
			}
			// Put the command on the general queue.
			stationIntents.put(startId, c);
			this.runTaskFor(generalTag);
		}
	}
	
	/**
	 * Makes sure the task for the named queue is running. The task is replaced when it is null,
	 * finished or cancelled.
	 */
	void runTaskFor(String queue)
	{
		if (queue.equals(generalTag))
		{
			// Check if current task is invalid (e.g. explicitly cancelled previously).

			if (generalTask == null)
			{
				generalTask = new ArtworkTask(this, generalTag);
			}
			else if (generalTask.getStatus() == AsyncTask.Status.FINISHED
					|| generalTask.isCancelled())
			{
				generalTask = new ArtworkTask(this, generalTag);
			}
			
			// While the task is RUNNING, the new intent only waits in its map and no second
			// execution is started.
			if (generalTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				TaskExecutor.execute(generalTask, executor);
			}
		}
		else
		{
			// Check if current task is invalid (e.g. explicitly cancelled previously).

			if (songTask == null)
			{
				songTask = new ArtworkTask(this, songTag);
			}
			else if (songTask.getStatus() == AsyncTask.Status.FINISHED
					|| songTask.isCancelled())
			{
				songTask = new ArtworkTask(this, songTag);
			}
			
			if (songTask.getStatus() != AsyncTask.Status.RUNNING)
			{
				TaskExecutor.execute(songTask, executor);
			}
		}
	}
	
	/**
	 * Dispatches on the action; an unknown action builds nothing and sends no broadcast. The
	 * cleanup check still runs on the calling thread after every intent. The timestamp is written
	 * only after cleanupSongArtwork returns.
	 */
	void processIntent(Intent intent) {
		ArtworkKeyV2 result = null;
		String action = intent.getAction();
		
		Log.d(TAG, "Processing intent: " + action);
		
		if (action.equals("com.valreVel.androidPlayer.magicradio.artwork.song.create")) {
			
			this.broadcastSongStarted(intent);
			result = this.buildSongArtwork(intent);
			this.broadcastSongResult(result, intent);
			
		} else if (action.equals("com.valreVel.androidPlayer.magicradio.artwork.station.create")) {
			
			this.broadcastStationStarted(intent);
			result = this.buildStationArtwork(intent);
			this.broadcastStationResult(result, intent);
			
		}
		
		// Do song artwork cleanup.
		if (isSongCleanupDue(getApplicationContext()))
		{
			cleanupSongArtwork(getApplicationContext());
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prefs.edit().putLong(LAST_ARTWORK_CLEANUP, System.currentTimeMillis()).commit();
		}
	}
	
	/**
	 * Receivers get the original request extras under OriginalData so they can match events to
	 * requests.
	 */
	private void broadcastSongStarted(final Intent original) {
		Intent intent = new Intent("com.valreVel.androidPlayer.magicradio.artwork.song.started");
		if (original.getExtras() != null)
		{
			intent.putExtra("OriginalData", original.getExtras());
		}
		this.sendBroadcast(intent);
	}
	
	/**
	 * ActionResult is true exactly when a key was built, and ResultArtworkKey is present only in
	 * that case.
	 */
	private void broadcastSongResult(final ArtworkKeyV2 result, final Intent original) {
		Intent intent = new Intent("com.valreVel.androidPlayer.magicradio.artwork.song.result");
		
		// Result flag.
		intent.putExtra("ActionResult", result != null);
		
		// Add result key.
		if (result != null)
			intent.putExtra("ResultArtworkKey", result);
		
		// Add original command data.
		if (original.getExtras() != null)
			intent.putExtra("OriginalData", original.getExtras());
		
		this.sendBroadcast(intent);
	}
	
	private void broadcastStationStarted(final Intent original) {
		Intent intent = new Intent("com.valreVel.androidPlayer.magicradio.artwork.station.started");
		if (original.getExtras() != null)
			intent.putExtra("OriginalData", original.getExtras());
		this.sendBroadcast(intent);
	}
	
	private void broadcastStationResult(final ArtworkKeyV2 result, final Intent original) {
		Intent intent = new Intent("com.valreVel.androidPlayer.magicradio.artwork.station.result");
		
		// Result flag.
		intent.putExtra("ActionResult", result != null);
		
		// Add result key.
		if (result != null)
			intent.putExtra("ResultArtworkKey", result);
		
		// Add original command data.
		if (original.getExtras() != null)
			intent.putExtra("OriginalData", original.getExtras());
		
		Log.d(TAG, "Broadcasting: com.valreVel.androidPlayer.magicradio.artwork.station.result");
		
		this.sendBroadcast(intent);
	}
	
	/**
	 * Returns null when item.c throws EldaViaException, when it yields null, or when its a()
	 * yields null. Otherwise it downloads the bitmap through downloadBitmap.
	 */
	private Bitmap fetchCatalogBitmap(m item) {
		
		// Fetch additional images for this item if available.
		l images = null;
		try {
			images = item.c(EldaviaBroker.getImageParams());
		} catch (EldaViaException e) {
			e.printStackTrace();
		}
		if (images != null)
		{
			final String imageUrl = images.a();
			if (imageUrl != null) {
				return this.downloadBitmap(imageUrl);
			}
		}
		
		return null;
	}
	
	/**
	 * Returns null when the station row is missing. A Catalog-type station gets the placeholder
	 * grid. Any other type gets a 2x2 mosaic built from up to four recommendation images. The key
	 * is returned only when all three size files are written.
	 */
	private ArtworkKeyV2 buildStationArtwork(Intent intent) {
		ArtworkKeyV2 result = null;
		final Bundle extras = intent.getExtras();
		long stationId = extras.getLong("StationId");
		
		// Look up the station.
		Uri uri = StationUris.getStationUri(stationId);
		final ContentResolver resolver = this.getApplicationContext().getContentResolver();
		Cursor query = resolver.query(uri, null, null, null, null);
		if (query.moveToFirst())
		{
			int type = query.getInt(query.getColumnIndex("Type"));
			if (query != null)
			{
				query.close();
			}
			
			// Create separate artwork for catalogs.
			boolean success = false;
			Bitmap artwork = null;
			// The Type column is compared with the enum ordinal, so it must hold StationType
			// ordinals.
			if (type == StationType.Catalog.ordinal())
			{
				artwork = this.createPlaceholderArtwork();
			}
			else 
			{
				final List<m> items = new ArrayList<m>();
				final List<Bitmap> artworks = new ArrayList<Bitmap>();
				k result2 = null;
				k apartment = null; 
				try
				{
					apartment = MagicRadioLibrary.getStationCatalog(this.getApplicationContext(), stationId);
				} catch (EldaviaBroker$CatalogNotFoundException e1)
				{
					e1.printStackTrace();
					CatalogManager.onCatalogNotFound(this);
				}
				// nullCount counts responses without a list and missingCount counts items without
				// an image. Either one ends the loop on its sixth occurrence, and an empty list
				// ends it at once.
				int nullCount = 0;
				int missingCount = 0;
				if (apartment != null)
				{
							
					// Use recommendations to get the items.
					while (artworks.size() < 4)
					{
						result2 = null;
						try
						{
							result2 = EldaviaBroker.getRecommendation(apartment.b());
						} catch (EldaViaException e)
						{
							e.printStackTrace();
						}
						if (result2 != null && result2.a() != null)
						{
							List<m> set = result2.a();
							if (set.size() > 0)
							{
								m song = set.get(0);
								items.add(song);
								
								// Get the artwork for this item.
								Bitmap itemArtwork = this.fetchCatalogBitmap(song);
								if (itemArtwork != null)
								{
									artworks.add(itemArtwork);
								}
								else if (++missingCount > 5)
								{
									break;
								}
							}
							else
							{
								break;
							}
						}
						else
						{
							// Give up after more than five empty responses.
							nullCount++;
							if (nullCount > 5)
							{
								break;
							}
						}
					}
					try
					{
						// Clear the catalog.
						EldaviaBroker.clearCatalog(apartment.b());
					} catch (EldaViaException e)
					{
						e.printStackTrace();
					}
				}
				
				// Pad with the first artwork until there are four.
				if (artworks.size() > 0 && artworks.size() < 4 && nullCount == 0)
				{
					for (int i = artworks.size(); i < 4; ++i)
					{
						artworks.add(artworks.get(0));
					}
				}
			
				// Create the mosaic from the artworks.
				artwork = this.composeMosaic(artworks);
			}
			
			if (artwork != null) {
				// The && chain stops at the first failed save, so the later sizes are not written.
				success = this.saveStationArtwork(stationId, Big, artwork) &&
						this.saveStationArtwork(stationId, Medium, artwork) &&
						this.saveStationArtwork(stationId, Small, artwork);
				if (success) {
					result = new ArtworkKeyV2(ArtKind.MagicRadioStation, stationId);
				}
			} else {
				Log.e(TAG, "Station artwork was null.");
			}
		}
		
		return result;
	}
	
	/**
	 * Draws a 4x4 grid of white squares on a transparent Big-sized bitmap, each with a random
	 * alpha from 32 to 95. Returns null if the bitmap cannot be allocated.
	 */
	private Bitmap createPlaceholderArtwork()
	{
		Bitmap result = null;
		
		// Draw a grid of translucent white tiles.
 		int size = DtMagicRadioStore.getPixelSize(this.getApplicationContext(), Big);
		try
		{
			result = Bitmap.createBitmap(size, size, Config.ARGB_8888);
		} catch (OutOfMemoryError e)
		{
			e.printStackTrace();
			return result;
		}
		// Clear the background.
 		result.eraseColor(0);
		Canvas tile = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Example for size 400: w is 100 and the tiles start at 0, 101, 202 and 303. Each shift
		// adds one pixel per row or column, and tiles are w-4 wide except in the last row and
		// column, which are the full w.
		int w = size / 4;
		Rect s = new Rect(0, 0, w - 4, w - 4);
		for (int x = 0; x < 4; ++x) {
			for (int y = 0; y < 4; ++y) {
				tile.save();
				int shiftX = x * w + x;
				int shiftY = y * w + y;
				tile.translate(shiftX, shiftY);
				paint.setColor(Color.WHITE);
				Random random = new Random();
				paint.setAlpha(32 + random.nextInt(64));
				s.right = x == 3 ? w : w - 4;
				s.bottom = y == 3 ? w : w - 4;
				tile.drawRect(s, paint);
				tile.restore();
			}
		}
		
		return result;
	}
	
 	/**
 	 * Returns null unless exactly four bitmaps are given or if allocation fails. Each bitmap is
 	 * scaled into one quadrant: index 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
 	 */
 	private Bitmap composeMosaic(List<Bitmap> artworks) {
 		Bitmap result = null;
 		
 		if (artworks.size() == 4) {
 			
 			int size = DtMagicRadioStore.getPixelSize(this.getApplicationContext(), Big);
 			try
			{
				result = Bitmap.createBitmap(size, size, Config.ARGB_8888);
			} catch (OutOfMemoryError e)
			{
				e.printStackTrace();
				return result;
			}
	 		Canvas tile = new Canvas(result);
	 		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	 		
	 		// Draw four artworks.
	 		for (int k = 0; k < Math.min(4, artworks.size()); ++k) {
	 			
	 			int xOffset = 0;
	 			int yOffset = 0;
	 			
	 			// Evaluated left to right: for width 400 and k 3, (1*400)/2 gives 200, and k/2 is
	 			// 1, so yOffset is also 200.
	 			xOffset = k % 2 * result.getWidth() / 2;
	 			yOffset = k / 2 * result.getHeight() / 2;
	 			
	 			// Draw this artwork.
	 			Bitmap bitmap = artworks.get(k);
	 	 		Rect s = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	 	 		Rect d = new Rect(xOffset, yOffset, result.getWidth() / 2 + xOffset, result.getHeight() / 2 + yOffset);
	 			tile.drawBitmap(bitmap, s, d, paint);
	 		}
 		}
 		
 		return result;
 	}
	
	/**
	 * Downloads the URL from the extras and writes the same unscaled bitmap to all three size
	 * paths. saveSongArtwork does no resizing. Returns a key only if every write succeeds.
	 */
	private ArtworkKeyV2 buildSongArtwork(Intent intent) {
		ArtworkKeyV2 result = null;
		final Bundle extras = intent.getExtras();
		final String key = extras.getString("SongId");
		Bitmap bitmap = this.downloadBitmap(extras.getString("SongArtworkUrl"));
		Log.d(TAG, "Fetched : com.valreVel.androidPlayer.magicradio.artwork.song.create");
		boolean success = false;
		if (bitmap != null) {
			success = this.saveSongArtwork(key, Big, bitmap) &&
					this.saveSongArtwork(key, Medium, bitmap) &&
					this.saveSongArtwork(key, Small, bitmap);
			if (success) {
				result = new ArtworkKeyV2(ArtKind.MagicRadio, key);
			}
		}
		return result;
	}
	
	private Bitmap downloadBitmap(String urlString) {
		InputStream in = null;
		Bitmap result = null;
		try {
			// Ask for the 500 pixel image instead of the 200 or 350 pixel one.
			if (urlString.subSequence(urlString.length() - 7, urlString.length() - 4).equals("200") ||
				urlString.subSequence(urlString.length() - 7, urlString.length() - 4).equals("350")) {
				urlString = urlString.substring(0, urlString.length() - 7) + "500" +
						urlString.substring(urlString.length() - 4, urlString.length());
			}
			
			
			// Check if this is an invalid image url.
			if (urlString.contains("/00/000/000/"))
			{
				Log.d(TAG, "Retrieved artwork for this song release refers to the 7D default. Bypassing...");
			}
			else
			{
				URL url = new URL(urlString);
				URLConnection c = url.openConnection();
				in = c.getInputStream();
				
				// Check if the url request was redirected to Unknown album cover.
				if (NetworkUtils.isRedirected(urlString, c))
				{
					Log.e(TAG, "Redirected to 7D default cover, returning null bitmap.");
				}
				else
				{
					// decodeStream returns null for data it cannot decode, which the callers treat
					// as a failed download.
					result = BitmapFactory.decodeStream(new BufferedInputStream(in));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	private static boolean hasArtworkFile(String songId, Size size) {
		boolean result = false;
		String imagePath = DtMagicRadioStore.getSongFilePathForSize(songId, size);
		File file = new File(imagePath);
		if (file.exists() && file.length() > 0)
		{
			result = true;
		}
		return result;
	}
	
	/**
	 * Creates missing parent directories and the file, but a creation failure is only logged.
	 * Opening the FileOutputStream then truncates or creates the file. The result is the compress
	 * outcome and is false if the stream cannot be opened.
	 */
	private boolean saveSongArtwork(String songId, Size size, Bitmap bitmap) {
		boolean result = false;
		String imagePath = DtMagicRadioStore.getSongFilePathForSize(songId, size);
		File file = new File(imagePath);
		
		boolean created = true;
		if (!file.exists())
		{
			File parent = file.getParentFile();
			if (!parent.exists())
			{
				parent.mkdirs();
			}
			try
			{
				created = file.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
				created = false;
			}
			if (!created)
			{
				Log.e(TAG, "Failed to create file for magic radio song artwork");
			}
		}
		
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (bitmap != null && output != null) {
			result = bitmap.compress(CompressFormat.JPEG, songJpegQuality, output);
		}
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Writes one size of a station bitmap and rescales it when the target pixel size differs from
	 * the bitmap's width. Small gets a framed RGB_565 copy, and other sizes use filtered
	 * createScaledBitmap. Returns false if the stream cannot be opened or memory runs out.
	 */
	private boolean saveStationArtwork(long stationId, Size size, Bitmap bitmap) {
		boolean result = false;
		String imagePath = DtMagicRadioStore.getStationFilePathForSize(stationId, size);
		File file = new File(imagePath);
		
		
		boolean created = true;
		if (!file.exists())
		{
			File parent = file.getParentFile();
			if (!parent.exists())
			{
				parent.mkdirs();
			}
			try
			{
				created = file.createNewFile();
			} catch (IOException e)
			{
				created = false;
				e.printStackTrace();
			}
			if (!created)
			{
				Log.e(TAG, "Failed to create file for magic radio station artwork");
			}
		}
		
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		try {
			int pixels = DtMagicRadioStore.getPixelSize(this.getApplicationContext(), size);
			// Only the width is compared. The mosaic and placeholder are square and built at the
			// Big size, so Big is saved unscaled.
			if (pixels != bitmap.getWidth()) {
				if (size == Small)
				{
					// Scale down bitmap to target resolution.
					int radius = pixels / 6;
					int shadowRadius = radius;
					// RGB_565 has no alpha, so the canvas is filled black before drawing.
					Bitmap newBitmap = Bitmap.createBitmap(pixels, pixels, Bitmap.Config.RGB_565);
					
					newBitmap.eraseColor(Color.BLACK);
					Canvas canvas = new Canvas(newBitmap);
					Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					// The source rectangle stops one pixel short of the right and bottom edges of
					// the source.
					Rect s = new Rect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
					Rect d = new Rect(0, 0, newBitmap.getWidth(), newBitmap.getHeight());
					Rect rr = new Rect(-radius / 2 - 1, -radius / 2 - 1,
							newBitmap.getWidth() + 1 + radius, newBitmap.getHeight() + 1 + radius);
					
					// Draw the bitmap.
					Rect dr = new Rect(-1, 0, newBitmap.getWidth() - 1, newBitmap.getHeight() + 1);
					canvas.drawBitmap(bitmap, s, d, paint);
					
					// Draw rounded corners and radiant white border.
					paint.setColor(Color.WHITE);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(radius);
					// Integer arithmetic makes the shadow alpha 136; the outline below uses alpha
					// 51.
					paint.setShadowLayer(shadowRadius, 0, 0, Color.argb(255 * 8 / 15, 0, 0, 0));
					canvas.drawRoundRect(new RectF(rr), radius / 2, radius / 2, paint);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(1);
					paint.setColor(Color.argb(255 * 1 / 5, 255, 255, 255));
					paint.setShadowLayer(0, 0, 0, 0);
					canvas.drawRect(dr, paint);
					bitmap = newBitmap;
				} 
				else
				{
					bitmap = Bitmap.createScaledBitmap(bitmap, pixels,
							pixels, true);
				}
			}
			if (bitmap != null && output != null) {
				result = bitmap.compress(CompressFormat.JPEG, stationJpegQuality, output);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		finally 
		{
			try
			{
				// output cannot be null here, because a failed open returned before this try.
				output.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (NullPointerException e)
			{
				e.printStackTrace();
			}
		}
		
		return result;
	}
}
