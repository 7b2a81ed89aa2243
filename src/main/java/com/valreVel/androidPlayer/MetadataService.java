/*
 * Runs as a background IntentService that finds, stores and assigns artwork for albums, tracks and
 * artists, and also fetches artist biographies. onHandleIntent dispatches each action on one
 * worker thread. Maintenance first upgrades or drops old thumbnail rows. It then assigns local
 * artwork from saved files, embedded pictures or albumart.jpg, and only then searches online.
 * Other actions save artwork from an embedded picture or a URL, or remove an item's thumbnail.
 * Artwork is keyed by a digest of lowercased names and written as an original JPEG plus three
 * sized copies; its thumbnails row id goes into media or album rows, and a broadcast announces the
 * change. Network passes set preference flags when offline, and startPostponedTasks restarts them
 * later, while search-date columns and once-only flags keep finished work from repeating.
 */
package com.valreVel.androidPlayer;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valreVel.helpers.ApiClient;
import com.valreVel.helpers.ApiResponse;
import com.valreVel.providers.media.MediaPathUtils;
import com.valreVel.providers.media.shared.AlbumsContract;
import com.valreVel.providers.media.shared.ArtistsContract;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.providers.media.shared.MediaContract;
import com.valreVel.providers.media.shared.ThumbnailsContract;
import com.valreVel.util.BitmapUtils;
import com.valreVel.util.CardIdUtils;
import com.valreVel.util.CursorUtils;
import com.valreVel.util.DigestUtils;
import com.valreVel.util.NetworkUtils;
import com.valreVel.util.PreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MetadataService extends IntentService {

	/**
	 * Column order matters: the album loops read index 0 as id, 1 as artist and 2 as album name.
	 */
	private static final String[] albumSearchColumns = {
		"_id", "ArtistName", "AlbumName", "ThumbnailId"
		};
	/**
	 * Read by index in assignAlbumThumbnailFromMedia: 0 id, 1 Location, 2 Title, 3 ArtistName, 4
	 * AlbumName.
	 */
	private static final String[] mediaSearchColumns = {
		"_id", "Location", "Title", "ArtistName",
		"AlbumName"
		};
	
	/**
	 * Leading bytes that upgradeOldThumbnails skips before decoding when old thumbnail data begins
	 * with exactly these bytes.
	 */
	private static final byte[] garbageHeader = new byte[] { 0x04, 0x4B, 0x03, 0x04 };
	
	/**
	 * Restarts network work that an earlier run postponed because there was no connection. Each
	 * flag is cleared before its intent is started, so the started task must set it again if it is
	 * still offline. The album action runs a non-forced download and the artist action runs the
	 * artist artwork and biography pass.
	 */
	public static void startPostponedTasks(Context context) {
		if (PreferenceHelper.getBoolean(context, "AlbumArtworkPostponed", false)) {
			PreferenceHelper.setBoolean(context, "AlbumArtworkPostponed", false);			
			Intent intent = new Intent(context, MetadataService.class);
			intent.setAction("com.valreVel.albumArtwork.download");
			context.startService(intent);
		}
		if (PreferenceHelper.getBoolean(context, "ArtistArtBioPostponed", false)) {
			PreferenceHelper.setBoolean(context, "ArtistArtBioPostponed", false);
			Intent intent = new Intent(context, MetadataService.class);
			intent.setAction("com.valreVel.artistArtBio.initialize");
			context.startService(intent);
		}
	}
	
	public MetadataService() {
		super("MetadataWorker");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// One options object is shared by every decode in this service and lives from onCreate to
		// onDestroy. If the 128 KiB temporary buffer cannot be allocated, the error is logged and
		// the options are used without it.
		bitmapOptions = new BitmapFactory.Options();
		try {
			bitmapOptions.inTempStorage = new byte[128 * 1024];
		} catch (OutOfMemoryError oomException) {
			Log.e("MetadataService", "BitmapOptions OOM");
		}
		// Requests purgeable bitmaps that may share their input data, and inScaled false keeps
		// decoded pixel sizes free of density scaling.
		bitmapOptions.inInputShareable = true;
		bitmapOptions.inPurgeable = true;
		bitmapOptions.inScaled = false;
	}
	
	@Override
	public void onDestroy() {
		bitmapOptions = null;
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one intent at a time, so work
		// started here does not overlap other intents' work. Unrecognised actions fall through and
		// nothing is done. Every exception or OutOfMemoryError from an action is logged here, so a
		// failed intent does not stop later ones.
		String action = intent.getAction();
		Log.d("MetadataService", "action: " + action);
		try {
			if ("com.valreVel.albumArtwork.initialize".equals(action)) {
				runMaintenance();
			} else if ("com.valreVel.albumArtwork.download".equals(action)) {
				// force widens the online search to albums that were already searched online, as
				// long as they still have no thumbnail.
				boolean force = intent.getBooleanExtra("force", false);
				downloadAlbumArtwork(force);
			} else if ("com.valreVel.artwork.update".equals(action)) {
				// The update action needs both the artwork_key parcelable and a source_type extra;
				// if either is missing, the intent is logged and dropped.
				ArtworkKeyV2 artworkKey = (ArtworkKeyV2)intent.getParcelableExtra("artwork_key");
				SourceType sourceType = getSourceType(intent);
				if (artworkKey == null || sourceType == null) {
					Log.e("MetadataService", "missing artwork key or source type");
				} else {
					saveArtworkFromSource(artworkKey, sourceType, intent);
				}
			} else if ("com.valreVel.artwork.remove".equals(action)) {
				ArtworkKeyV2 artworkKey = (ArtworkKeyV2)intent.getParcelableExtra("artwork_key");
				if (artworkKey == null) {
					Log.e("MetadataService", "missing artwork key");
				} else {
					applyExistingThumbnail(artworkKey);
				}
			} else if ("com.valreVel.artistArtBio.initialize".equals(action)) {
				processArtistArtwork();
			}
		} catch (OutOfMemoryError oomException) {
			action = "OOM processing action " + action;
			Log.e("MetadataService", action, oomException);
		} catch (Exception e) {
			action = "error processing action " + action;
			Log.e("MetadataService", action, e);
		}
	}

	/**
	 * Returns the source_type extra only when it holds a SourceType; a missing extra or one of
	 * another type gives null.
	 */
	SourceType getSourceType(Intent intent) {
		Serializable o = intent.getSerializableExtra("source_type");
		if (!(o instanceof SourceType)) {
			Log.e("MetadataService", "no source type extra");
			return null;
		}
		return (SourceType)o;
	}
	
	/**
	 * Steps run in this order. Type 2 rows are rescaled and Type 1 rows dropped first. Then albums
	 * get locally found artwork. Only albums still lacking a ThumbnailId reach the online search,
	 * because its query filters on ThumbnailId IS NULL.
	 */
	private void runMaintenance() {
		upgradeOldThumbnails();
		deleteOldThumbnails();
		assignEmbeddedAlbumArtwork();
		runOnlineAlbumArtwork();
	}
	
	/**
	 * Gives artwork from disk to each album that has no thumbnail and has not been searched
	 * locally. An existing original file under the album key is re-saved, and its thumbnail is
	 * pushed to the album and to all its tracks. Otherwise the album's tracks are searched, and
	 * the first thumbnail they yield becomes the album's. The album is marked as locally searched
	 * whatever the outcome, so this pass does not revisit it.
	 */
	private void assignEmbeddedAlbumArtwork() {
		Cursor cursor = null;
		try {
			ContentResolver resolver = getContentResolver();
			cursor = resolver.query(
				AlbumsContract.CONTENT_URI, 
				albumSearchColumns, 
				"ThumbnailId IS NULL AND ArtworkLocalSearchDate IS NULL", 
				null, 
				"SortAlbumName COLLATE NOCASE"
				);
			if (cursor != null) {
				Log.d("MetadataService", "processing " + cursor.getCount() + " albums (embedded)");
				String albumKey;
				File albumThumbFile;
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String album = cursor.getString(2);
					String artist = cursor.getString(1);
					Log.d("MetadataService", "processing album " + id + " title=[" + album + "] artist=[" + artist + "]");
					String thumbnailId = null;
					// Here an album counts as unknown only when both its title and its artist are
					// the placeholder; the online pass skips an album when either one is.
					boolean isUnknown = "<unknown>".equals(album) && "<unknown>".equals(artist);
					// reuse a previously saved album artwork file
					if (!isUnknown) {
						// Known albums first try the original file saved under the album key by an
						// earlier local or online save.
						albumKey = albumKey(artist, album);
						albumThumbFile = thumbnailFile(albumKey, -1);
						if (albumThumbFile.exists()) {
							byte[] artworkData = CardIdUtils.readBytes(albumThumbFile);
							// Re-saving the file instead of just pointing at it regenerates the
							// scaled copies at the current artwork sizes.
							if (saveArtwork(artworkData, albumKey)) {
								thumbnailId = updateOrCreateThumbnailEntry(albumKey);
								Log.d("MetadataService", String.format("assigned thumbnailId %s to existing artwork %s (albumArtist=%s | albumTitle=%s)", 
									thumbnailId, albumKey, artist, album));
							}
						}
					}
					if (thumbnailId != null) {
						applyThumbnailToAlbum(id, thumbnailId);
					} else {
						thumbnailId = assignAlbumThumbnailFromMedia(id);
					}
					// Unknown albums still let their tracks receive artwork, but the album row
					// itself is not given a thumbnail.
					if (thumbnailId != null && !isUnknown) {
						applyThumbnail(new ArtworkKeyV2(ArtKind.Album, id), thumbnailId);
						Log.d("MetadataService", "applied thumbnailId " + thumbnailId + " to albumId " + id);
					}
					markLocalSearched(id);
				}
			}
		} catch (Exception e) {
			Log.e("MetadataService", "error processing albums (embedded)", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing album cursor", e);
				}
			}
		}
	}
	
	/**
	 * Assigns artwork to each track of the album that has no ThumbnailId, and returns the first
	 * thumbnail id applied, or null when none was. An exception ends the loop but keeps the tracks
	 * already updated. Artwork for a track is looked for in this order: a saved original under the
	 * track's key, the picture embedded in the audio file, then albumart.jpg beside it.
	 */
	private String assignAlbumThumbnailFromMedia(long albumId) {
		Cursor cursor = null;
		String firstThumbnailId = null;
		try {
			ContentResolver resolver = getContentResolver();
			cursor = resolver.query(
				MediaContract.CONTENT_URI, 
				mediaSearchColumns, 
				"AlbumId=? AND ThumbnailId IS NULL",  
				new String[] { String.valueOf(albumId) },
				null
				);
			if (cursor != null) {
				Log.d("MetadataService", "processing " + cursor.getCount() + " media items for album " + albumId);
				// Tracks whose artwork has the same byte length as the previous track's reuse the
				// saved thumbnail instead of decoding and writing again. For example, lengths
				// 5120, 5120 and 8000 save twice, and the second track shares the first thumbnail.
				// Only the length is compared, not the bytes.
				int lastLength = -1;
				String mediaKey;
				// last saved thumbnail, reused by following items with artwork of the same size
				String savedThumbnailId = null;
				File mediaThumbFile;
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String location = MediaPathUtils.normalizePath(cursor.getString(1));
					String title = cursor.getString(2);
					String album = cursor.getString(4);
					String artist = cursor.getString(3);
					// The key lowercases the artist, album and title, so the same song in
					// different letter case shares one key and one file set.
					mediaKey = mediaKey(artist, album, title);
					byte[] artworkData = null;
					mediaThumbFile = thumbnailFile(mediaKey, -1);
					if (mediaThumbFile.exists()) {
						artworkData = CardIdUtils.readBytes(mediaThumbFile);
					}
					// Records whether the data came from an original already on disk; it is used
					// only in the log message below.
					boolean mediaArtworkExists = (artworkData != null);
					if (artworkData == null) {
						artworkData = extractEmbeddedPicture(location);
					}
					if (artworkData == null) {
						// The last resort is albumart.jpg in the same directory as the audio file.
						File albumThumbFile = new File(new File(location).getParentFile(), "albumart.jpg");
						if (albumThumbFile.exists()) {
							artworkData = CardIdUtils.readBytes(albumThumbFile);
						}
					}
					if (artworkData != null) {
						if (savedThumbnailId == null || artworkData.length != lastLength) {
							if (saveArtwork(artworkData, mediaKey)) {
								savedThumbnailId = updateOrCreateThumbnailEntry(mediaKey);
								Log.d("MetadataService", String.format("assigned thumbnailId %s to %s artwork %s (title=%s | album=%s | artist=%s)", 
									savedThumbnailId, (mediaArtworkExists ? "existing" : "saved"), mediaKey, title, album, artist));
							}
						}
						// The length is recorded even when saving failed, so the next item is
						// compared against it.
						lastLength = artworkData.length;
						if (savedThumbnailId != null) {
							applyThumbnail(new ArtworkKeyV2(ArtKind.Audio, id), savedThumbnailId);
							Log.d("MetadataService", "applied thumbnailId " + savedThumbnailId + " to mediaId " + id);
							// Keeps the first id applied, which the caller then gives to the album
							// row.
							if (firstThumbnailId == null) { 
								firstThumbnailId = savedThumbnailId;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("MetadataService", "error processing media items");
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing media cursor", e);
				}
			}
		}
		return firstThumbnailId;
	}
	
	/**
	 * Cuts the name at the first occurrence of each marker in turn, each time on what the previous
	 * cut left, then trims. For example, "Blue Sky (Live) - Deluxe" is cut at " (" to "Blue Sky",
	 * and "Night: Part 2" becomes "Night". A name that starts with a marker becomes empty.
	 */
	private String stripAlbumSuffix(String name) {
        final String[] patterns = new String[] { " (", " - ", ": " };
        for (int i = 0; i < patterns.length; ++i) {
            String pattern = patterns[i];
            int loc = name.indexOf(pattern);
            if (loc != -1) {
                name = name.substring(0, loc);
            }
        }
        return name.trim();
	}
	
	private void runOnlineAlbumArtwork() {
		downloadAlbumArtwork(false);
	}
	
	/**
	 * Searches online for artwork of albums that still lack a thumbnail. Nothing happens when
	 * AudioFocusHelper.isNetworkAllowed refuses. When there is no connection, the
	 * AlbumArtworkPostponed flag is set so startPostponedTasks can run this again. Albums that are
	 * skipped, or whose search returns results, are stamped with ArtworkOnlineSearchDate so a
	 * later non-forced run passes them by. An album whose search returns null stays unstamped and
	 * is tried again.
	 */
	private void downloadAlbumArtwork(boolean force) {
		Context context = getApplicationContext();
		if (!AudioFocusHelper.isNetworkAllowed(context)) {
			return;
		}
		if (!NetworkUtils.isConnected(context)) {
			PreferenceHelper.setBoolean(context, "AlbumArtworkPostponed", true);
			return;
		}
		Cursor cursor = null;
		try {
			ContentResolver resolver = getContentResolver();
			String where = "ThumbnailId IS NULL";
			if (!force) {
				where += " AND ArtworkOnlineSearchDate IS NULL";
			}
			cursor = resolver.query(
				AlbumsContract.CONTENT_URI, 
				albumSearchColumns, 
				where, 
				null, 
				"SortAlbumName COLLATE NOCASE"
				);
			if (cursor != null) {
				Log.d("MetadataService", "processing " + cursor.getCount() + " albums (online)");
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String album = cursor.getString(2);
					String artist = cursor.getString(1);
					// Albums with a placeholder title or artist, or with either one longer than
					// 100 characters, are not searched but are still marked as searched.
					boolean isUnknown = ("<unknown>".equals(album) || "<unknown>".equals(artist));
					if (!isUnknown && album.length() <= 100 && artist.length() <= 100) {
	                    String albumTitle = stripAlbumSuffix(album);
	                    Log.d("MetadataService", "processing album " + id + " title=[" + album + "] artist=["
	                            + artist + "] strippedAlbumTitle=[" + albumTitle + "]");
	                    ArrayList<SearchResult> searchResults = ArtworkSearch.searchAlbums(context, album);
	                    if (searchResults != null) {
	                        SearchResult bestMatch = null;
	                        // A result qualifies when its artist equals the album's artist
	                        // ignoring case, and its title equals the album title either as is or
	                        // after both are stripped of suffixes. The first qualifying result is
	                        // kept until an exact title match turns up, which replaces it and ends
	                        // the loop. For album "Blue Sky" with results "Blue Sky (Live)" then
	                        // "Blue Sky", the first result is held and then replaced by the
	                        // second.
	                        for (SearchResult result : searchResults) {
	                            boolean exactMatch = album.equalsIgnoreCase(result.title);
	                            boolean titleMatch = exactMatch
	                                    || albumTitle.equalsIgnoreCase(stripAlbumSuffix(result.title));
	                            if (titleMatch && artist.equalsIgnoreCase(result.artist)
	                                    && (bestMatch == null || exactMatch)) {
	                                bestMatch = result;
	                                if (exactMatch) {
	                                    break;
	                                }
	                            }
	                        }
	                        if (bestMatch != null) {
	                            try {
	                                ApiClient client = new ApiClient(context, bestMatch.url);
	                                ApiResponse response = client.execute();
	                                if (response == null) {
	                                    Log.e("MetadataService", "artwork get returned null result for " + bestMatch.url);
	                                } else if (response.isSuccessful()) {
	                                    // The file key uses the album's own artist and title, not
	                                    // the result's, so local and online artwork for an album
	                                    // share one file set.
	                                    String key = albumKey(artist, album);
	                                    if (saveArtwork(response.data, key)) {
	                                        String thumbnailId = updateOrCreateThumbnailEntry(key);
	                                        Log.d("MetadataService", String.format(
	                                                "assigned thumbnailId %s to saved artwork %s (albumArtist=%s | albumTitle=%s)", thumbnailId, key,
	                                                artist, album));
	                                        if (thumbnailId != null) {
	                                            applyThumbnail(new ArtworkKeyV2(ArtKind.Album, id), thumbnailId);
	                                            Log.d("MetadataService", "applied thumbnailId " + thumbnailId + " to albumId " + id);
	                                        }
	                                    }
	                                } else {
	                                    Log.e("MetadataService", "artwork get http error " + response.code + " for " + bestMatch.url);
	                                }
	                            } catch (Exception e) {
	                                Log.e("MetadataService", "error downloading artwork", e);
	                            }
	                        }
	                        // Connectivity is checked after each searched album. If it is lost,
	                        // the postponed flag is set and the loop stops before this album is
	                        // marked, so it is searched again on the next run.
	                        if (!NetworkUtils.isConnected(context)) {
	                            PreferenceHelper.setBoolean(context, "AlbumArtworkPostponed", true);
	                            break;
	                        }
	                        // An album is marked only after results came back and the network is
	                        // still up.
	                        markOnlineSearched(id);
	                    }
	                } else {
	                    markOnlineSearched(id);
	                }
				}
			}
		} catch (Exception e) {
			Log.e("MetadataService", "error processing albums (online)", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing album cursor", e);
				}
			}
		}
	}
	
	/**
	 * Converts each Type 2 thumbnail row into a Type 3 row by re-saving its image through
	 * saveScaledArtwork, which writes an original and the three current sizes. A row is deleted
	 * together with its files when its Location holds a path separator, when its image cannot be
	 * found or read, or when the image fails to save. The OldThumbnailsUpgraded flag is set after
	 * the finally block, so it is set even if the loop ended on an exception, and the pass does
	 * not run again.
	 */
	private void upgradeOldThumbnails() {
		Context context = getApplicationContext();
		if (PreferenceHelper.getBoolean(context, "OldThumbnailsUpgraded", false)) return;
		// Old files are first looked for at the album_size dimension; for example, key "abc" and a
		// size of 120 give "abc-120" in the thumbnails directory.
		int thumbnailSize = (int)context.getResources().getDimension(R.dimen.album_size);
		Cursor cursor = null;
		try {
			ContentResolver resolver = getContentResolver();
			cursor = resolver.query(
				ThumbnailsContract.CONTENT_URI, 
				new String[] { "_id", "Location" }, 
				"Type=2", 
				null, 
				null
				);
			if (cursor != null) {
				Log.d("MetadataService", "upgradeOldThumbnailEntries count: " + cursor.getCount());
				boolean sizeSearched = false;
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String fileName = cursor.getString(1);
					if (fileName.contains(File.separator)) {
						Log.d("MetadataService", "file contains /");
						deleteThumbnailEntry(id, fileName);
						continue;
					}
					File thumbFile = thumbnailFile(fileName, thumbnailSize);
					if (!thumbFile.exists()) {
						boolean sizeExists = false;
						// look once for the largest size saved on disk and use it from then on
						if (!sizeSearched) {
							sizeSearched = true;
							File parentDirectory = thumbFile.getParentFile();
							if (parentDirectory != null) {
								String prefix = fileName + "-";
								// Lists the files named after this row's key followed by "-",
								// using SizedFileFilter, and takes the largest numeric suffix.
								// Files "abc-120" and "abc-240" give 240, while a suffix that is
								// not a number is logged and ignored. A size found here replaces
								// thumbnailSize for all later rows.
								File[] files = parentDirectory.listFiles(
									new SizedFileFilter(this, prefix)
									);
								int largestSize = 0;
								if (files != null) {
									for (File file : files) {
										String name = file.getName();
										if (name.startsWith(prefix)) {
											try {
												String size = name.substring(prefix.length());
												int sizeValue = Integer.parseInt(size);
												if (sizeValue > largestSize) largestSize = sizeValue;
											} catch (Exception e) {
												Log.e("MetadataService", "error parsing size", e);
											}
										}				
									}
								}
								if (largestSize != 0) {
									thumbFile = thumbnailFile(fileName, largestSize);
									if (thumbFile.exists()) {
										sizeExists = true;
										thumbnailSize = largestSize;
									}
								}
							}
						}
						// Later rows reach this point only when their file is missing at the
						// current thumbnailSize. Because the search has already run, they are
						// deleted without looking further.
						if (!sizeExists) {
							Log.d("MetadataService", "file does not exist: " + thumbFile.getPath());
							deleteThumbnailEntry(id, fileName);
							continue;
						}
					}
					byte[] oldArtworkData = CardIdUtils.readBytes(thumbFile);
					// Data shorter than garbageHeader cannot be compared against it, so the row is
					// dropped.
					if (oldArtworkData == null || oldArtworkData.length < garbageHeader.length) {
						Log.d("MetadataService", "no data or smaller than garbage header");
						deleteThumbnailEntry(id, fileName);				
						continue;
	                }
	                boolean garbagePresent = true;
	                // When the data begins with every byte of garbageHeader, decoding starts just
	                // past them; otherwise the whole array is decoded.
	                for (int headerByteIndex = 0; headerByteIndex < garbageHeader.length; ++headerByteIndex) {
	                    if (oldArtworkData[headerByteIndex] != garbageHeader[headerByteIndex]) {
	                        garbagePresent = false;
	                        break;
	                    }
	                }
	                int startOffset = garbagePresent ? garbageHeader.length : 0;
	                // Saving under the same key keeps the row's Location valid. On success the row
	                // becomes Type 3 and a change is announced for each album that uses it.
	                if (saveScaledArtwork(oldArtworkData, startOffset, oldArtworkData.length - startOffset, fileName)) {
	                	updateThumbnailType(id, 3);
	                } else {
	                	deleteThumbnailEntry(id, fileName);
	                }
				}
			}
		} catch (Exception e) {
			Log.e("MetadataService", "error upgrading old thumbnails", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing thumbnails cursor", e);
				}
			}
		}
		PreferenceHelper.setBoolean(context, "OldThumbnailsUpgraded", true);
	}
	
	/**
	 * Removes Type 1 thumbnail rows, once. Media and album rows pointing at each such row first
	 * have their ThumbnailId set to null; a failure for one id is logged and the loop goes on.
	 * Then all Type 1 rows are deleted in one call. Only the database is touched and no files are
	 * removed. The OldThumbnailsDeleted flag is set even after an error.
	 */
	private void deleteOldThumbnails() {
		Context context = getApplicationContext();
		if (PreferenceHelper.getBoolean(context, "OldThumbnailsDeleted", false)) return;
		Cursor cursor = null;
		try {
			ContentResolver resolver = getContentResolver();
			cursor = resolver.query(
				ThumbnailsContract.CONTENT_URI, 
				new String[] { "_id" }, 
				"Type=1", 
				null, 
				null
				);
			if (cursor != null) {
				// One ContentValues and one argument array are reused for every id.
				ContentValues values = new ContentValues(1);
				values.putNull("ThumbnailId");
				String[] selectionArgs = new String[1];
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					selectionArgs[0] = String.valueOf(id);
					try {
						resolver.update(MediaContract.CONTENT_URI, values, 
								"ThumbnailId=?", selectionArgs);
						resolver.update(AlbumsContract.CONTENT_URI, values, 
								"ThumbnailId=?", selectionArgs);						
					} catch (Exception e) {
						Log.e("MetadataService", "error nulling entries with ThumbnailId " + id, e);
					}
				}
			}
			resolver.delete(
				ThumbnailsContract.CONTENT_URI, 
				"Type=1", 
				null
				);
		} catch (Exception e) {
			Log.e("MetadataService", "error deleting old thumbnails", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing thumbnails cursor", e);
				}
			}
		}
		PreferenceHelper.setBoolean(context, "OldThumbnailsDeleted", true);
	}
	
	/**
	 * Returns the picture embedded in the media file at location, or null when the file has none
	 * or cannot be read; the retriever is released in every case.
	 */
	public static byte[] extractEmbeddedPicture(String location) {
		MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
		try {
			metadataRetriever.setDataSource(location);
			return metadataRetriever.getEmbeddedPicture();
		} catch (Exception e) {
			Log.e("MetadataService", "metadata retriever error: " + location, e);
		} finally {
			try {
				metadataRetriever.release();
			} catch (Exception e) {
				Log.e("MetadataService", "metadata retriever release error", e);
			}
		}
		return null;
	}
	
	/**
	 * Builds the key used as a file basename and as a thumbnail Location. The arguments are
	 * lowercased, joined with "|", and their UTF-8 bytes are passed to DigestUtils.digest; for
	 * example, ("Artist", "Album") digests "artist|album". Returns null when no arguments are
	 * given, when any argument is null, or when digesting throws.
	 */
	private static String hashKey(String ... args) {
	    if (args == null || args.length == 0) return null;

		StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < args.length; ++i) {
	        String arg = args[i];
	        if (arg == null) return null;
	        if (i > 0) {
	        	sb.append("|");
	        }
	        sb.append(arg.toLowerCase());
        }
		try {
			return DigestUtils.digest(sb.toString().getBytes("UTF-8"));
		} catch (Exception e) {
			Log.e("MetadataService", "encoding error", e);
			return null;
		}
	}
		
	/**
	 * The album key digests artist and title, and mediaKey adds the track title, so album keys and
	 * track keys are digests of different strings.
	 */
	private static String albumKey(String albumArtist, String albumTitle) {
		return hashKey(new String[] { albumArtist, albumTitle });
	}
	
	private static String mediaKey(String artistName, String albumTitle, String songTitle) {
		return hashKey(new String[] { artistName, albumTitle, songTitle });
	}
	
	/**
	 * Returns the id of the thumbnail row whose Location equals the key, creating the row when it
	 * is missing. An existing row is set to Type 3 with a fresh ModificationDate; a new row gets
	 * the same values plus the Location. The new id is read as the third path segment of the uri
	 * returned by insert, so this relies on the provider putting the id there. Returns null when
	 * the insert returns null.
	 */
	private String updateOrCreateThumbnailEntry(String thumbnailLocation) {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		String[] selectionArgs = new String[] { thumbnailLocation };
		String thumbnailId = CursorUtils.queryString(
			context,
			ThumbnailsContract.getContentUri(),
			"_id",
			"Location=?",
			selectionArgs,
			null,
			null
			);
		if (thumbnailId != null) {
			ContentValues values = new ContentValues(2);
			values.put("Type", 3);
			values.put("ModificationDate", dateFormat.format(date));
			String[] updateArgs = { thumbnailId };
			int updated = resolver.update(
				ThumbnailsContract.getContentUri(),
				values,
				"_id=?",
				updateArgs
				);
			if (updated == 0) {
				Log.e("MetadataService", "updateOrCreateThumbnailEntry - update failed");
			}
		} else {
			ContentValues values = new ContentValues(3);
			values.put("Type", 3);
			values.put("Location", thumbnailLocation);
			values.put("ModificationDate", dateFormat.format(date));
			Uri uri = resolver.insert(
				ThumbnailsContract.getContentUri(),
				values
				);
			if (uri == null) {
				Log.e("MetadataService", "updateOrCreateThumbnailEntry - insert failed");
			} else {
				List<String> segments = uri.getPathSegments();
				thumbnailId = segments.get(2);
			}
		}
		return thumbnailId;
	}
	
	/**
	 * Handles the update action. It derives the key from the media or album row, gets image bytes
	 * from the chosen source, saves them and points the row at the thumbnail. Returns true only
	 * when decoding, saving, creating the thumbnail row and updating the target row all succeed;
	 * for an album, its tracks also receive the thumbnail. A failure at any step is logged and
	 * gives false.
	 */
	private boolean saveArtworkFromSource(ArtworkKeyV2 artworkKey, SourceType sourceType, Intent intent) {
		boolean success;
		ContentResolver resolver = getContentResolver();
		Context context = getApplicationContext();
		String basename = null;
		String location = null;
		// get artwork metadata
		Cursor cursor = null;
		try {
			// For a track, its Location is kept for the embedded source; the album id read here is
			// not used.
			if (artworkKey.getKind() == ArtKind.Audio) {
				cursor = resolver.query(
						MediaContract.getMediaUri(artworkKey.getMediaId()),
						new String[] {
								"Title", 
								"ArtistName", 
								"AlbumId", 
								"AlbumName",
								"Location"
						},
						null,
						null,
						null
				);
				if (cursor != null && cursor.moveToNext()) {
					String title = cursor.getString(0);
					String artist = cursor.getString(1);
					@SuppressWarnings("unused")
					long albumId = cursor.getLong(2);
					String album = cursor.getString(3);
					basename = mediaKey(artist, album, title);
					location = MediaPathUtils.normalizePath(cursor.getString(4));	
				} else {
					Log.e("MetadataService", "media query failed");
				}
			} else if (artworkKey.getKind() == ArtKind.Album) {
				cursor = resolver.query(
						AlbumsContract.getAlbumUri(artworkKey.getMediaId()),
						new String[] {
								"AlbumName",
								"ArtistName" 
						},
						null,
						null,
						null
				);
				if (cursor != null && cursor.moveToNext()) {
					String title = cursor.getString(0);
					String artist = cursor.getString(1);
					basename = albumKey(artist, title);				
				} else {
					Log.e("MetadataService", "album query failed");				
				}
			} else {
				Log.d("MetadataService", "unknown artwork kind: " + artworkKey.getKind());
			}
		} catch (Exception e) {
			Log.e("MetadataService", "query error", e);			
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing cursor", e);
				}
			}
		}
		// save artwork
		if (basename == null) {
			Log.e("MetadataService", "missing basename");
			success = false;
		} else {
			byte[] artworkData = null;
			if (sourceType == SourceType.EMBEDDED) {
				// An album has no file of its own, so its embedded picture is taken from the
				// Location of a track with this AlbumId.
				if (artworkKey.getKind() == ArtKind.Album) {
		            String path = CursorUtils.queryString(
	                    context, MediaContract.CONTENT_URI, 
	                    "Location", "AlbumId=?",
	                    new String[] { String.valueOf(artworkKey.getMediaId()) },
	                    null, null);
		            if (path != null) {
		            	location = MediaPathUtils.normalizePath(path);
		            }
				}
				if (location == null) {
					Log.e("MetadataService", "missing path");
				} else {
					artworkData = extractEmbeddedPicture(location);
				}
			} else if (sourceType == SourceType.URL) {
				String artworkUrl = intent.getStringExtra("artwork_url");
				String sourceUrl = intent.getStringExtra("source_url");
				if (artworkUrl == null) {
					Log.e("MetadataService", "missing artworkUrl extra");
				} else {
					try {
						URI uri = new URI(artworkUrl);
						String scheme = uri.getScheme();
						// file: uris are read from disk; any other scheme goes through ApiClient,
						// with the source page as referer when one is given. A uri without a
						// scheme makes getScheme return null, and the resulting exception is
						// caught below, leaving no data.
						if (scheme.equals("file")) {
							artworkData = CardIdUtils.readBytes(new File(uri.getPath()));
						} else {
							ApiClient client = new ApiClient(context, artworkUrl);
							if (sourceUrl != null) {
								client.setReferer(sourceUrl);
							}
							ApiResponse response = client.execute();
							if (response == null) {
								Log.e("MetadataService", "artwork get returned null result");
							} else if (!response.isSuccessful()) {
								Log.e("MetadataService", "artwork get http error " + response.code);				
							} else {
								artworkData = response.data;
							}
						}
				    } catch (Exception e) {
						Log.e("MetadataService", "error getting artwork data", e);
				    }
				}
			} else {
				Log.e("MetadataService", "unknown source type: " + sourceType);
			}
			// Empty data is treated like missing data, so saveArtwork is not asked to decode zero
			// bytes.
			if (artworkData == null || artworkData.length == 0) {
				Log.e("MetadataService", "missing artworkData");
				success = false;
			} else {
				success = false;
				if (saveArtwork(artworkData, basename)) {
					String thumbnailId = updateOrCreateThumbnailEntry(basename);
					if (thumbnailId != null) {
						if (applyThumbnail(artworkKey, thumbnailId)) {
							Log.d("MetadataService", "thumbnailId=" + thumbnailId + " applied to key " + artworkKey);
							// applyThumbnail updates only the album row, so the same id is written
							// into every track of the album here.
							if (artworkKey.getKind() == ArtKind.Album) {
								applyThumbnailToAlbum(artworkKey.getMediaId(), thumbnailId);
							}
							success = true;
						} else {
							Log.d("MetadataService", "applyThumbnail failed thumbnailId=" + thumbnailId + " key=" + artworkKey);	
						}
					} else {
						Log.d("MetadataService", "updateOrCreateThumbnailEntry failed for " + basename);
					}
				} else {
					Log.d("MetadataService", "saveAlbumArtwork failed for " + basename);
				}
			}
		}
		return success;
	}
	
	/**
	 * Handles the remove action. It finds the thumbnail row currently joined to the track or album
	 * through the provider's thumbnail uri, deletes that row and its files, and announces the
	 * change. For an album, each of its tracks is refreshed as well. Returns false when the lookup
	 * or the delete fails.
	 */
	private boolean applyExistingThumbnail(ArtworkKeyV2 artworkKey) {
		String thumbnailLocation = null;
		long thumbnailId = -1;
		Cursor cursor = null;
		ContentResolver resolver = getContentResolver();
		Context context = getApplicationContext();
		// look up the thumbnail record of the artwork
		Uri uri = null;
		try {
			if (artworkKey.getKind() == ArtKind.Audio) {
				uri = ThumbnailsContract.getMediaThumbnailUri(artworkKey.getMediaId());
			} else if (artworkKey.getKind() == ArtKind.Album) {
				uri = AlbumsContract.getAlbumThumbnailUri(artworkKey.getMediaId());
			} else {
				Log.d("MetadataService", "unknown artwork kind: " + artworkKey.getKind());
			}		
			if (uri != null) {
				cursor = resolver.query(
					uri,
					new String[] {
							"MediaThumbnails._id",
							"MediaThumbnails.Location"
					},
					null,
					null,
					null
					);
				if (cursor != null && cursor.moveToNext()) {
					thumbnailId = cursor.getLong(0);
					thumbnailLocation = cursor.getString(1);
				} else {
					Log.e("MetadataService", "query failed");
				}
			}
		} catch (Exception e) {
			Log.e("MetadataService", "query error", e);			
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing cursor", e);
				}
			}
		}
		if (thumbnailId == -1 || thumbnailLocation == null) {
			Log.d("MetadataService", "failed to lookup thumbnailId and basename");
			return false;
		}
		boolean ok = deleteThumbnailEntry(thumbnailId, thumbnailLocation);
		if (ok) {
			broadcastArtworkChanged(artworkKey);
			if (artworkKey.getKind() == ArtKind.Album) {
				refreshAlbumMedia(context, artworkKey.getMediaId());
			}
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Deletes the thumbnail row by id, and deletes the files under basename only when exactly one
	 * row was removed; any other count returns false and keeps the files.
	 */
	private boolean deleteThumbnailEntry(long thumbnailId, String basename) {
		boolean success = true;
		ContentResolver resolver = getContentResolver();
		String[] deleteArgs = null;
		deleteArgs = new String[] { String.valueOf(thumbnailId) };
		int rows = resolver.delete(ThumbnailsContract.CONTENT_URI,
				"_id=?",
				deleteArgs);
		if (rows == 1) {
			Log.d("MetadataService", "deleted thumbnail record " + thumbnailId);
			deleteThumbnailFiles(basename);
		} else {
			Log.d("MetadataService", "error deleting thumbnail record " + thumbnailId);
			success = false;
		}
		return success;		
	}
	
	/**
	 * Sets a thumbnail row's Type, then broadcasts an artwork change for every album whose
	 * ThumbnailId is that row. A failed type update is only logged; the broadcasts still go out.
	 */
	private void updateThumbnailType(long thumbnailId, int thumbnailType) {
		ContentResolver resolver = getContentResolver();
		ContentValues updateValues = new ContentValues(1);
		updateValues.put("Type", thumbnailType);
		String[] updateArgs = new String[] { String.valueOf(thumbnailId) };
		int rows = resolver.update(ThumbnailsContract.CONTENT_URI,
				updateValues,
				"_id=?",
				updateArgs);
		if (rows == 0) {
			Log.d("MetadataService", "failed to update thumbnail type for entry " + thumbnailId);
		}
		updateArgs = new String[] { String.valueOf(thumbnailId) };
		Cursor cursor = null;
		try {
			cursor = resolver.query(AlbumsContract.CONTENT_URI,
				new String[] { "_id" },
				"ThumbnailId=?",
				updateArgs, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long albumId = cursor.getLong(0);
					ArtworkKeyV2 artworkKey = new ArtworkKeyV2(ArtKind.Album, albumId);
					broadcastArtworkChanged(artworkKey);
				}
			}
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing album cursor", e);
				}
			}		
		}
	}
	
	/**
	 * Writes thumbnailId into the track row, or into the album row along with a new
	 * ModificationDate, and returns whether a row changed. The change broadcast is sent even when
	 * no row was updated or the kind is unknown.
	 */
	private boolean applyThumbnail(ArtworkKeyV2 artworkKey, String thumbnailId) {
		boolean success = false;
		ContentResolver resolver = getContentResolver();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		// update media or album entry
		int rows = 0;
		if (artworkKey.getKind() == ArtKind.Audio) {
			ContentValues updateValues = new ContentValues(1);
			updateValues.put("ThumbnailId", thumbnailId);
			rows = resolver.update(
				MediaContract.getContentUri(),
				updateValues,
				"_id=?",
				new String[] { String.valueOf(artworkKey.getMediaId()) }
			);
			if (rows == 0) {
				Log.e("MetadataService", "failed to update media entry " + artworkKey.getMediaId() + " with thumbnail id");
			}
		} else if (artworkKey.getKind() == ArtKind.Album) {
			ContentValues updateValues = new ContentValues(2);
			updateValues.put("ThumbnailId", thumbnailId);
			updateValues.put("ModificationDate", dateFormat.format(date));
			rows = resolver.update(
				AlbumsContract.getContentUri(),
				updateValues,
				"_id=?",
				new String[] { String.valueOf(artworkKey.getMediaId()) }
			);
			if (rows == 0) {
				Log.e("MetadataService", "failed to update album entry " + artworkKey.getMediaId() + " with thumbnail id");
			}
		} else {
			Log.d("MetadataService", "unknown artwork kind: " + artworkKey.getKind());
		}
		broadcastArtworkChanged(artworkKey);
		if (rows > 0) {
			success = true;
		}
		return success;
	}
	
	/**
	 * Overwrites ThumbnailId on every track of the album, including tracks that had their own
	 * artwork, then refreshes each track through refreshAlbumMedia. Returns false when the album
	 * has no track rows to update.
	 */
	private boolean applyThumbnailToAlbum(long albumId, String thumbnailId) {		
		boolean success = false;
		ContentResolver resolver = getContentResolver();
		Context context = getApplicationContext();
		ContentValues updateValues = new ContentValues(1);
		updateValues.put("ThumbnailId", thumbnailId);
		MediaContract.getContentUri();
		int rows = resolver.update(
			MediaContract.getContentUri(),
			updateValues,
			"AlbumId=?",
			new String[] { String.valueOf(albumId) }
		);
		if (rows == 0) {
			Log.e("MetadataService", "failed to update media entries for album " + albumId + " with thumbnail id");
		} else {
			refreshAlbumMedia(context, albumId);
			success = true;
		}
		return success;
	}

	private void markLocalSearched(long albumId) {
		updateAlbumSearchDate(albumId, "ArtworkLocalSearchDate");
	}
	
	private void markOnlineSearched(long albumId) {
		updateAlbumSearchDate(albumId, "ArtworkOnlineSearchDate");
	}
	
	/**
	 * Stamps the named date column of one album with the current local time as "yyyy-MM-dd
	 * HH:mm:ss". The album queries only test these columns for null, so any value marks the album
	 * as done. Errors are logged rather than thrown, so a failed stamp does not stop the caller's
	 * loop.
	 */
	private void updateAlbumSearchDate(long albumId, String fieldName) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		ContentValues updateValues = new ContentValues(1);
		updateValues.put(fieldName, dateFormat.format(date));
		try {
			ContentResolver resolver = getContentResolver();
			int rows = resolver.update(
				AlbumsContract.getAlbumUri(albumId),
				updateValues,
				null,
				null
			);
			if (rows == 0) {
				Log.e("MetadataService", "failed to update album entry " + albumId + " with artwork search date");
			}
		} catch (Exception e) {
			Log.e("MetadataService", "updateAlbumArtworkSearchDate error", e);		
		}
	}
	
	private void markArtistOnlineSearched(long artistId) {
		updateArtistSearchDate(artistId, "ArtworkOnlineSearchDate");
	}
	
	private void markArtistBioSearched(long artistId) {
		updateArtistSearchDate(artistId, "BiographyOnlineSearchDate");
	}
	
	/**
	 * Works like updateAlbumSearchDate but for an artist row; processArtistArtwork uses these
	 * columns to pass over artists already searched.
	 */
	private void updateArtistSearchDate(long artistId, String fieldName) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date(System.currentTimeMillis());
		ContentValues updateValues = new ContentValues(1);
		updateValues.put(fieldName, dateFormat.format(date));
		try {
			ContentResolver resolver = getContentResolver();
			int rows = resolver.update(
				ArtistsContract.getArtistUri(artistId),
				updateValues,
				null,
				null
			);
			if (rows == 0) {
				Log.e("MetadataService", "failed to update artist entry " + artistId + " with search date");
			}
		} catch (Exception e) {
			Log.e("MetadataService", "updateArtistSearchDate error", e);		
		}
	}
	
	/**
	 * Builds directory/basename, adding "-size" unless size is -1, which names the original image.
	 * For example, basename "abc" with size 220 gives "abc-220", and size -1 gives "abc".
	 */
	private static File artworkFile(String directory, String basename, int size) {
		StringBuilder sb = new StringBuilder(directory);
		sb.append(File.separator);
		sb.append(basename);
		if (size != -1) {
			sb.append("-");
			sb.append(String.valueOf(size));
		}
		return new File(sb.toString());
	}
	
	private static File thumbnailFile(String basePath, int size) {
		return artworkFile(DtMediaStore.getSdThumbnailsDir(), basePath, size);
	}
	
	/**
	 * Each size is computed once and cached in preferences, with -1 meaning not yet stored, so
	 * later calls return the first value even if the display or resources change. The small size
	 * is the list item height in pixels.
	 */
	public static int getSmallArtworkSize(Context context) {
		int size = PreferenceHelper.getInt(context, "ArtworkSizeSmall", -1);
		if (size == -1) {
			Resources resources = context.getResources();
			size = resources.getDimensionPixelSize(R.dimen.list_item_height);
			PreferenceHelper.setInt(context, "ArtworkSizeSmall", size);
		}
		return size;
	}

	public static int getMediumArtworkSize(Context context) {
		int size = PreferenceHelper.getInt(context, "ArtworkSizeMedium", -1);
		if (size == -1) {
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			// Takes the longer display side divided by DisplayConfig.sizeDivisor and raises it to
			// a multiple of 20; a quotient of 213 becomes 213 + (20 - 13) = 220.
			size = Math.max(display.getWidth(), display.getHeight()) / DisplayConfig.sizeDivisor;
			size = size + (20 - size % 20);
			PreferenceHelper.setInt(context, "ArtworkSizeMedium", size);
		}
		return size;
	}

	/**
	 * The large size is the shorter display side, for example 720 on a 720 by 1280 display.
	 */
	public static int getLargeArtworkSize(Context context) {
		int size = PreferenceHelper.getInt(context, "ArtworkSizeLarge", -1);
		if (size == -1) {
			WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			size = Math.min(display.getWidth(), display.getHeight());
			PreferenceHelper.setInt(context, "ArtworkSizeLarge", size);
		}
		return size;
	}

	/**
	 * The order small, medium, large is the order in which scaled copies are written and deleted.
	 */
	private static int[] getArtworkSizes(Context context) {
		return new int[] { 
			getSmallArtworkSize(context), 
			getMediumArtworkSize(context), 
			getLargeArtworkSize(context)
		};
	}

	/**
	 * Callers must pass a non-null array, since its length is read before decoding.
	 */
	private boolean saveArtwork(byte[] data, String basename) {
		return saveScaledArtwork(data, 0, data.length, basename);
	}
	
	/**
	 * Decodes length bytes starting at offset with the shared bitmapOptions and writes the result
	 * as the original JPEG under basename. It then writes one copy scaled by
	 * BitmapUtils.scaleBitmap to each artwork size. Returns false when decoding fails, memory runs
	 * out, or the original cannot be written. The size loop stops at the first copy that fails to
	 * scale or save, and the decoded bitmap is recycled before returning.
	 */
	private boolean saveScaledArtwork(byte[] data, int offset, int length, String basename) {
		// decode bitmap artwork
		boolean success = false;
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeByteArray(data, offset, length, bitmapOptions); 
		} catch (OutOfMemoryError oomException) {
			Log.e("MetadataService", "out of memory decoding artwork");
			return success;
		} catch (Exception e) {
			Log.e("MetadataService", "error decoding artwork", e);
			return success;
		}
		if (bitmap == null) {
			Log.e("MetadataService", "failed to decode artwork");
			return success;
		}
		// save original image
		if (saveBitmapAsJpeg(bitmap, thumbnailFile(basename, -1))) {
			// save scaled images
			int[] sizes = getArtworkSizes(getApplicationContext());
			for (int i = 0; i < sizes.length; ++i) {
				int artworkSize = sizes[i];
				Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, artworkSize, artworkSize, true);
				if (scaledBitmap == null) {
					Log.e("MetadataService", "error scaling bitmap " + basename);
					break;
				}
				success = saveBitmapAsJpeg(scaledBitmap, thumbnailFile(basename, artworkSize));
				// scaleBitmap may hand back the source bitmap itself, and recycling it would spoil
				// the remaining sizes, so only distinct copies are recycled.
				if (scaledBitmap != bitmap) {
					scaledBitmap.recycle();
				}
				if (!success) {
					Log.e("MetadataService", "error saving bitmap " + basename + " " + artworkSize);
					break;
				}
			}			
			bitmap.recycle();
		} else {
			Log.e("MetadataService", "error saving bitmap " + basename);
			bitmap.recycle();
		}
		return success;
	}
	
	/**
	 * Removes the original and the copies at the three current sizes for basename. A basename
	 * containing a path separator is left alone, which keeps deletion inside the thumbnails
	 * directory. Files written at sizes other than the current ones are not touched.
	 */
	private void deleteThumbnailFiles(String basename) {
		if (!basename.contains(File.separator)) {
			File originalFile = thumbnailFile(basename, -1);
			if (originalFile != null && originalFile.exists()) {
				originalFile.delete();
			}
			int[] sizes = getArtworkSizes(getApplicationContext());
			for (int i = 0; i < sizes.length; ++i) {
				File scaledFile = thumbnailFile(basename, sizes[i]);
				if (scaledFile != null && scaledFile.exists()) {
					scaledFile.delete();
				}
			}
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 75, replacing any existing file. The result is true
	 * when opening the stream and compressing threw nothing, and the stream is closed in all
	 * cases.
	 */
	private static boolean saveBitmapAsJpeg(Bitmap bitmap, File file) {
		boolean success = false;
		FileOutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream); 
			success = true;
		} catch (Exception e) {
			Log.e("MetadataService", "failed to write bitmap file");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing stream", e);
				}
			}
		}
		return success;
	}
	
	/**
	 * Visits each track id of the album through CursorUtils.queryEach, handing every row to an
	 * AlbumMediaCursorCallback bound to this service.
	 */
	private void refreshAlbumMedia(Context context, long albumId) {
    	CursorUtils.queryEach(
            context, MediaContract.getContentUri(), 
	        "_id", "AlbumId=?",
	        new String[] { String.valueOf(albumId) }, null, new AlbumMediaCursorCallback(this)
	    );
	}
	
	/**
	 * Listeners receive the changed key in the artwork_key extra of a com.valreVel.artwork.changed
	 * broadcast.
	 */
	private void broadcastArtworkChanged(ArtworkKeyV2 artworkKey) {
		final Intent intent = new Intent("com.valreVel.artwork.changed");
		intent.putExtra("artwork_key", artworkKey);
		sendBroadcast(intent);
	}
	
	/**
	 * Shared decode options, created in onCreate and cleared in onDestroy; saveScaledArtwork and
	 * saveArtistArtwork use them on the worker thread.
	 */
	BitmapFactory.Options bitmapOptions = null;
	
	/**
	 * Fetches a biography and an image for artists that lack either one and have not been searched
	 * for it. One search per artist feeds both. When the response succeeds, each missing search
	 * date is stamped before parsing, so a parse or download failure is not retried; a failed
	 * search leaves the artist to be tried again. The image is stored under a digest of the artist
	 * name alone. Being offline at the start, or after any artist, sets ArtistArtBioPostponed and
	 * stops the pass.
	 */
	private void processArtistArtwork() {
		Context context = getApplicationContext();
		ContentResolver resolver = getContentResolver();
		if (!NetworkUtils.isConnected(context)) {
			PreferenceHelper.setBoolean(context, "ArtistArtBioPostponed", true);
			return;
		}
		// Artist images are limited to the large artwork size in width.
		int thumbnailSize = getLargeArtworkSize(context);
		Cursor cursor = null;
		try {
			File directory = new File(DtMediaStore.getArtistImagesDir());
			if (!directory.exists()) {
				directory.mkdirs();
			}
			cursor = resolver.query(
				ArtistsContract.CONTENT_URI,
				new String[] {
					"_id", "ArtistName",
					"ArtworkOnlineSearchDate",
					"BiographyOnlineSearchDate"
				},
				"(ArtworkPath IS NULL AND ArtworkOnlineSearchDate IS NULL)" +
				" OR " +
				"(Biography IS NULL AND BiographyOnlineSearchDate IS NULL)",
				null, 
				"SortArtistName COLLATE NOCASE"
			);
			if (cursor != null) {
				Log.d("MetadataService", "processing " + cursor.getCount() + " artists (artwork/bio)");
				while (cursor.moveToNext()) {
					long id = cursor.getLong(0);
					String name = cursor.getString(1);
					// A date of 0 is treated as never searched. Only those fields are stamped and
					// filled below, so an artist returned because one field is missing keeps the
					// earlier result of the other.
					long artworkSearchDate = cursor.getLong(2);
					long biographySearchDate = cursor.getLong(3);
					boolean isUnknown = ("<unknown>".equals(name));
					boolean nameTooLong = (name.length() > 100);
					// Placeholder or over-long names are not searched, and both of their dates are
					// stamped.
					if (!isUnknown && !nameTooLong) {
						try {
							ApiResponse response = ArtworkSearch.searchArtist(context, name, null);
							if (response == null || !response.isSuccessful()) {
								Log.e("MetadataService", "artist search error" + (response != null ? " " + response.code : ""));
							} else {
								if (biographySearchDate == 0) {
									markArtistBioSearched(id);
								}
								if (artworkSearchDate == 0) {
									markArtistOnlineSearched(id);
								}
								ArtistInfo artistInfo = ArtworkSearch.parseArtistInfo(response.text());
								if (artistInfo != null) {
									if (artistInfo.biography != null && biographySearchDate == 0) {
										ContentValues updateValues = new ContentValues(1);
										updateValues.put("Biography", artistInfo.biography);
										int rows = resolver.update(
											ArtistsContract.getArtistUri(id),
											updateValues,
											null,
											null
										);
										if (rows == 0) {
											Log.e("MetadataService", "failed to update artist entry with biography");
										}	
									}
									if (artworkSearchDate == 0) {
										boolean exists = false;
										// An image file already on disk under this key is reused
										// without downloading and is still recorded as
										// ArtworkPath.
										String basename = hashKey(new String[] { name });
										try {
											File file = artistFile(basename, -1);
											exists = file.exists();
										} catch (Exception e) {
											Log.e("MetadataService", "error checking file existence", e);
										}
										if (!exists && artistInfo.imageUrl != null) {
											ApiClient client = new ApiClient(context, artistInfo.imageUrl);
											response = client.execute();
											if (response == null || !response.isSuccessful()) {
												Log.e("MetadataService", "artist image get error" + (response != null ? " " + response.code : "") + " for " + artistInfo.imageUrl);
											} else {
												if (saveArtistArtwork(response.data, basename, thumbnailSize)) {
													exists = true;
												} else {
													Log.e("MetadataService", "failed to save artist artwork");
												}
											}
										}
										if (exists) {
											ContentValues updateValues = new ContentValues(1);
											updateValues.put("ArtworkPath", basename);
											int rows = resolver.update(
												ArtistsContract.getArtistUri(id),
												updateValues,
												null,
												null
											);
											if (rows == 0) {
												Log.e("MetadataService", "failed to update artist entry with basename");
											}	
										}
									}
								}
							}
						} catch (Exception e) {
							Log.e("MetadataService", "artist error", e);					
						}
						// Connectivity is checked after each searched artist. If it is lost, the
						// flag is set and the loop ends, leaving the remaining artists for the
						// next run.
						if (!NetworkUtils.isConnected(context)) {
							PreferenceHelper.setBoolean(context, "ArtistArtBioPostponed", true);
							break;
						}
					} else {
						markArtistBioSearched(id);
						markArtistOnlineSearched(id);
					}
				}
			}
		} catch (Exception e) {
			Log.e("MetadataService", "error processing artists (artwork)", e);
		} finally {
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception e) {
					Log.e("MetadataService", "error closing artist cursor", e);
				}
			}
		}
	}
	
	private static File artistFile(String basename, int size) {
		return artworkFile(DtMediaStore.getArtistImagesDir(), basename, size);
	}
	
	/**
	 * Decodes a sampled bitmap bounded to maxArtworkSize wide and 0.66 of that high, then writes a
	 * wide JPEG. The width is scaled down to maxArtworkSize if the bitmap is wider, and the height
	 * is capped at 0.66 of the final width; without scaling, the top-left region is kept. With
	 * maxArtworkSize 720 and a decoded 1000 by 900 image, the scale is 0.72 and the width 720, and
	 * the height of 648 is capped to 475. Returns true only when the JPEG was written.
	 */
	private boolean saveArtistArtwork(byte[] data, String basename, int maxArtworkSize) {
		// decode bitmap artwork
		try {
			int maxWidth = maxArtworkSize;
			int maxHeight = (int)(maxWidth * 0.66f);
			Bitmap bitmap = BitmapUtils.decodeSampled(data, maxWidth, maxHeight, false, bitmapOptions);
			if (bitmap == null) {
				Log.e("MetadataService", "failed to decode artwork");
			} else {
				int w = bitmap.getWidth();
				Bitmap croppedBitmap = null;
				boolean doScaling = (w > maxArtworkSize);
				float scale = doScaling ? (float)maxArtworkSize / (float)w : 1.0f;
				float width = w * scale;
				float height = bitmap.getHeight() * scale;
				// ensure minimum 3:2 aspect ratio
				if (height > width * 0.66f) height = width * 0.66f;		
				if (doScaling) {
					croppedBitmap = BitmapUtils.scaleAndCrop(bitmap, scale, scale, (int)width, (int)height, true);
				} else {
					croppedBitmap = Bitmap.createBitmap(bitmap, 0, 0, (int)width, (int)height, null, true);
				}
				// The source is recycled only when a new bitmap was produced, because createBitmap
				// may return the same object when the crop covers all of it.
				if (bitmap != croppedBitmap) bitmap.recycle();
				if (croppedBitmap != null) {
					boolean success = saveBitmapAsJpeg(croppedBitmap, artistFile(basename, -1));
					croppedBitmap.recycle();
					return success;
				}
			}
		} catch (OutOfMemoryError oomException) {
			Log.e("MetadataService", "out of memory decoding artwork");
		} catch (Exception e) {
			Log.e("MetadataService", "error decoding artwork", e);
		}
		return false;
	}
	
	/**
	 * Lists image files that sit next to an item's audio. For an album it looks in the directories
	 * of its tracks, gathered by DirectoryCollector; for a track, in the parent directory of its
	 * Location. Files accepted by artworkFileFilter are collected without duplicates, and the list
	 * is returned as soon as it reaches limit. Other kinds yield an empty list.
	 */
	public static ArrayList<File> findArtworkFiles(Context context, ArtworkKeyV2 artworkKey, int limit) {
		ArrayList<File> directories = new ArrayList<File>();
        switch (artworkKey.getKind()) {
            case Album: {
		        String where = "AlbumId=" + artworkKey.getMediaId();
		        CursorUtils.queryEach(
                    context, MediaContract.getContentUri(), 
		            "Location", where, null, null, new DirectoryCollector(directories)
		        );
                break;
            }
            case Audio: {
		        String path = CursorUtils.queryString(
		                context, MediaContract.getMediaUri(artworkKey.getMediaId()), 
		                "Location", null, null, null, null);
		        if (!TextUtils.isEmpty(path)) {
		        	path = MediaPathUtils.normalizePath(path);
		            File parentDirectory = new File(path).getParentFile();
		            if (parentDirectory.exists()) {
		                directories.add(parentDirectory);
		            }
		        }
                break;
            }
            default:
                break;
        }
        ArrayList<File> results = new ArrayList<File>();
        if (directories.size() > 0) {
        	for (File directory : directories) {
        		File[] imageFiles = directory.listFiles(artworkFileFilter);
        		if (imageFiles == null) continue;
            	for (File imageFile : imageFiles) {
            		if (!results.contains(imageFile)) {
            			results.add(imageFile);
            		}
            		// The size is checked after each file, so a limit of 0 or less still returns
            		// after the first file found.
            		if (results.size() >= limit) return results;
            	}
        	}
        }
        return results;
    }
	
	/**
	 * One shared filter instance; ArtworkFileFilter decides which file names count as artwork.
	 */
	private static final FilenameFilter artworkFileFilter = new ArtworkFileFilter();
	
	/**
	 * Where the update action takes image bytes from: EMBEDDED reads the picture inside a track's
	 * media file, and URL reads the artwork_url extra from disk or from the network.
	 */
	enum SourceType {
		EMBEDDED,
		URL,
	}
}
