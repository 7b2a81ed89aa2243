/*
 * Exposes a read-only content provider under the "dtaccess" authority that reports API properties,
 * the playback service's status and track metadata, normal playlists, and artwork files. On
 * creation it starts and binds the playback service, and queries are routed by UriMatcher codes to
 * helpers that build MatrixCursor results. The state and metadata routes read Bundles from the
 * bound service and return null until the service field is set. Key routes take the key from the
 * second path segment, so "playstate/x" queries key "x".
 */
package com.valreVel.providers.access;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.util.Log;

import com.valreVel.androidPlayer.ArtworkKeyV2;
import com.valreVel.androidPlayer.MediaPlaybackService;
import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.providers.media.shared.MediaCollection;
import com.valreVel.util.ArtworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DtAccessProvider extends ContentProvider {	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int PROPERTIES = 100;
	private static final int PROPERTIES_WITH_KEY = 101;

    private static final int PLAYSTATE = 200;
    private static final int PLAYSTATE_WITH_KEY = 201;

    private static final int METADATA = 300;
    private static final int METADATA_WITH_KEY = 301;

	private static final int PLAYLISTS = 400;
	
	static {
		uriMatcher.addURI("dtaccess", "property",      PROPERTIES); // get all properties
		uriMatcher.addURI("dtaccess", "property/*",    PROPERTIES_WITH_KEY); // get one property
        uriMatcher.addURI("dtaccess", "playstate",     PLAYSTATE); // get all playstate
        uriMatcher.addURI("dtaccess", "playstate/*",    PLAYSTATE_WITH_KEY); // get one playstate
        uriMatcher.addURI("dtaccess", "metadata",      METADATA); // get all metadata fields
        uriMatcher.addURI("dtaccess", "metadata/*",    METADATA_WITH_KEY); // get one metadata property
		uriMatcher.addURI("dtaccess", "playlist",      PLAYLISTS); 
	}
	
	/**
	 * Stays null until the service connection supplies the service; the state, metadata and
	 * artwork paths depend on it.
	 */
	MediaPlaybackService playbackService = null;
	
	private ArrayList<String> authorizedPackages = null;

	/**
	 * Created at construction so it is ready before onCreate binds with it.
	 */
	ServiceConnection serviceConnection = new PlaybackServiceConnection(this);

    /**
     * Starts the service before binding so it keeps running independently of this binding;
     * returning true marks the provider as loaded.
     */
    @Override
	public boolean onCreate() 
	{
		authorizedPackages = new ArrayList<String>();
        
		// attempt to connect to the playback service
		Context context = getContext();
		Intent intent = new Intent().setClass(context, MediaPlaybackService.class);
		context.startService(intent);
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		return true; 
	}
    
    /**
     * Resolves every package sharing the calling uid and checks each against authorizedPackages;
     * for a non-matching caller only the first package name is logged.
     */
    private boolean isCallerAuthorized() {
        try {
            Context context = getContext();
            int callingUid = Binder.getCallingUid();
            PackageManager pm = context.getPackageManager();
            String[] packages = pm.getPackagesForUid(callingUid);
            for( String pkg : packages ) {
                if( authorizedPackages.contains( pkg ) ) {
                    return true;
                }
            }

            // unauthorized callers are only logged, not rejected
            String pkgName = packages[0];
            Log.d("DtAccessProvider", "caller not authorized: " + pkgName);
            return true;
        } catch(Exception e) {
            Log.e("DtAccessProvider", "isCallerAuthorized error", e );            
        }
        return true;
    }

	/**
	 * Writes and MIME typing are not supported: getType and insert return null, and delete and
	 * update report zero rows.
	 */
	@Override
	public String getType(Uri uri) {
    	return null;
    }

	@Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
    	return 0;
	}

	/**
	 * Fall-through lets each keyed case set key and then reuse its base case, where a null key
	 * means all entries.
	 */
	@Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
		if (!isCallerAuthorized()) {
			return null;
		}

		int match = uriMatcher.match(uri);
		
		String key = null;
		Cursor cursor = null;
		switch (match) {

		case PROPERTIES_WITH_KEY:
			key = uri.getPathSegments().get(1);
			// fall through to PROPERTIES
		case PROPERTIES:
			cursor = queryProperties(key, projection);
			break;

        case PLAYSTATE_WITH_KEY:
            key = uri.getPathSegments().get(1);
            // fall through to PLAYSTATE
        case PLAYSTATE:
            // The service may not be bound yet, in which case the query yields a null cursor
            // instead of failing.
            if (playbackService == null) {
                break;
            }
            Bundle statusBundle = playbackService.getStatusBundle();
            cursor = queryBundle(statusBundle, key, projection);
            break;
        
        case METADATA_WITH_KEY:
            key = uri.getPathSegments().get(1);
            // fall through to METADATA
        case METADATA:
            if (playbackService == null) {
                break;
            }
            Bundle track = playbackService.getMetadataBundle();
            cursor = queryBundle(track, key, projection);
            break;
            
		case PLAYLISTS:
			cursor = queryMediaCollections(projection);
			break;
			
		// Unmatched URIs, including unknown authorities or extra segments, return null.
		default:
			cursor = null;
		}
		return cursor; 
	}

	@Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    /**
     * Expects a path whose second segment is an encoded artwork key, such as "art/<key>"; the
     * artwork is requested at 100 by 100.
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) {
        String encodedKey = uri.getPathSegments().get(1);
        ArtworkKeyV2 artKey = getArtworkKey(encodedKey);
        return ArtworkUtil.getArtworkFileDescriptor(playbackService, artKey, 100, 100);            
    }

    private ArtworkKeyV2 getArtworkKey(String encodedArtworkKey) {
        return ArtworkKeyV2.fromString(encodedArtworkKey);
    }
    
    private boolean isAllowedColumn(String col) {
    	return "_id".equals(col)
    		|| "name".equals(col);
    }
    
    /**
     * Returns one row per normal playlist, sorted case-insensitively by name, with only the _id
     * and name columns allowed.
     */
    private Cursor queryMediaCollections(String[] projection) {
    	String[] defaultColumns = 
    			new String[] {
    				"_id",
    				"name"
    			};
    	
    	String[] queryColumns = defaultColumns;
    	// Any projected column other than _id or name fails the whole query with
    	// IllegalArgumentException before the resolver is called.
    	if (projection != null && projection.length > 0) {
    		for (int i = 0; i < projection.length; i++) {
    			if (!isAllowedColumn(projection[i])) {
    				throw new IllegalArgumentException("Invalid column " + projection[i]);
    			}
    		}
    		queryColumns = projection;
    	}
		MatrixCursor cursor = new MatrixCursor(queryColumns);

		// only include "normal" playlists
		String selection = 
			"Type" + 
				"=" +  DtMediaStore.MediaCollectionType.Normal.Value();
		
    	Cursor mediaCollectionCursor = null;
    	try {
    		ContentResolver resolver = this.getContext().getContentResolver();
    		String sortOrder = "Name" + " COLLATE NOCASE";
			// Reading by index i assumes the resolver returns columns in the same order as
			// queryColumns.
			mediaCollectionCursor = resolver.query(MediaCollection.CONTENT_URI, queryColumns, selection, null, sortOrder); 
			if (mediaCollectionCursor != null) {
				final int nCols = queryColumns.length;
				Object[] values = new Object[nCols];
				while (mediaCollectionCursor.moveToNext()) {
					for (int i = 0; i < nCols; i++) {
						String column = queryColumns[i];
						if ("_id".equalsIgnoreCase(column)) {
							values[i] = Long.valueOf(mediaCollectionCursor.getLong(i));
						} else if ("name".equalsIgnoreCase(column)) {
							values[i] = mediaCollectionCursor.getString(i);
						} else {
							values[i] = null;
						}
						
					}
					cursor.addRow(values);
				}
			}
		} catch (Exception e) {
			Log.e("DtAccessProvider","cursor error", e);
		} finally {
			if (mediaCollectionCursor != null) {
				try {
					mediaCollectionCursor.close();
				} catch (Exception e) {
					Log.e("DtAccessProvider", "cursor close error", e);
				}
			}
		}
    	
		return cursor;
    }
    
    HashMap<String, Object> getProperties() {
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("api_version",    1);
        return props;
    }
    
    /**
     * With neither a key nor a projection this returns null. With a key it returns one row holding
     * that key's value in the first column; for example, key "pos" without a projection gives
     * column "pos" with bundle.get("pos"). Otherwise it returns one row with each projected column
     * looked up in the bundle, and missing keys become null.
     */
    Cursor queryBundle(Bundle bundle, String key, String[] projection) {

        Cursor cursor=null;
        if( projection != null || key != null ) {
            if (projection == null) {
                projection = new String[] { key };
            }
            cursor = new MatrixCursor(projection);
            if(key != null) {
                Object keyv = bundle.get(key);
                ((MatrixCursor)cursor).newRow().add(keyv);
            } else {
                final int nCols = projection.length;
                Object[] values = new Object[nCols];
                for (int i = 0; i < nCols; i++) {
                    values[i] = bundle.get( projection[i] );
                }
                ((MatrixCursor)cursor).addRow(values);
            }
        }
        return cursor;
    }

	/**
	 * Without a projection the columns are key and value. For "property/api_version" this yields
	 * one row ("api_version", 1), and with no key it yields one row per property.
	 */
	Cursor queryProperties(String key, String[] projection) {
		if ( projection == null ) {
			projection = new String[] {"key", "value" };
		}
		
		MatrixCursor matrixCursor = new MatrixCursor(projection);
		
		HashMap<String, Object> props 	  = getProperties();
		Set<Map.Entry<String, Object>> entries = props.entrySet();
			
		for (Map.Entry<String, Object> entry : entries ) {
			String nkey = entry.getKey();
			if (key == null || key.equals(nkey)) {
				Object nvalue = entry.getValue();
				
				// Any two-column projection is filled as key then value whatever the column names;
				// a one-column projection must be named "key" or "value", and any other name adds
				// no rows.
				if (projection.length == 2) {
					matrixCursor.addRow(new Object[] { nkey, nvalue });
				} else if (projection[0].equals("key")) {
					matrixCursor.addRow(new Object[] { nkey });
				} else if (projection[0].equals("value")) {
					matrixCursor.addRow(new Object[] { nvalue });
				}
			}
		}
		
		return matrixCursor;
	}
}
