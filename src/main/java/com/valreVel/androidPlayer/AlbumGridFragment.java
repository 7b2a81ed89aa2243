/*
 * Shows albums as a cover grid fed by a CursorLoader query on the album content URI, filtered to
 * one artist when an artist id is set. The grid pulls its count, item text and cover bitmaps
 * through the data-source callbacks, which read the cursor shared with the loader callbacks and
 * onDestroy under mLock. The scroll position is kept in mVisibleIndex while no grid exists and
 * pushed into the grid when the view is built. After a non-empty load, artwork generation starts,
 * and each onArtworkGenerated callback resets that album's cache entry so the grid fetches the
 * cover again. A null cursor schedules a loader restart one second later.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valreVel.providers.media.shared.DtMediaStore;
import com.valreVel.widget.DTCoverGridView;
import com.valreVel.widget.ScrollItem;

import java.io.FileInputStream;
import java.io.IOException;

public class AlbumGridFragment extends BaseFragment
		implements OnItemClick.Speaker,
				DTCoverGridView.DataSource,
				DTCoverGridView.OnCoverClickListener,
				VisibleIndexProperty,
		        ScaledAlbumArtwork.Callback,
				LoaderManager.LoaderCallbacks<Cursor> {
	
	private static final String TAG = "AlbumGridFragment";

	// restore state
    private static final String STATE_VISIBLE_INDEX = "VisibleIndex";

    // messages
    private static final int WHAT_RESTART_LOADER = 2;

    // columns
    private static final int COLUMNS_LANDSCAPE = 4;
	private static final int COLUMNS_PORTRAIT = 3;
	/**
	 * Largest column count over both orientations, here 4, for code that must size for the widest
	 * grid.
	 */
	public static final int COLUMNS_MAX = Math.max(COLUMNS_LANDSCAPE, COLUMNS_PORTRAIT);

    // loader
    private static final int LOADER_ID = 1470675259;

    // view IDs
    private static final int INTERNAL_GRID_VIEW = 0xFF0001;

    /**
     * Holds the saved scroll position only while mGridView is null; once the grid exists it owns
     * the live value and this is reset to 0.
     */
    private float mVisibleIndex = 0.0f;
    private DTCoverGridView mGridView = null;
	private OnItemClick.Listener mOnAlbumClickListener = null;
    private int mMaxCoverSize = 0;
    
    // cursor
    private Object mLock = new Object();
    private Cursor mCursor = null;
    private int mColumnIndexId = -1;
	private int mColumnIndexAlbum = -1;
	private int mColumnIndexArtist = -1;
    private int mColumnIndexThumbnailLocation = -1;
    private boolean mNeedsReload = false;
    private long mArtistId = -1L;
    private String mUnknownAlbum = null;
    private String mUnknownArtist = null;

    public interface BitmapOptionsProvider {
        public BitmapFactory.Options getBitmapOptions();
    }

    /**
     * Only marks the flag; the new filter takes effect when onActivityCreated restarts the loader,
     * so this must be called before that point.
     */
    public void setArtistId(long artistId) {
    	mArtistId = artistId;
        mNeedsReload = true;
    }
    
	@Override
	public void setOnItemClickListener(OnItemClick.Listener listener) {
		mOnAlbumClickListener = listener;
	}

	@Override
	public float getVisibleIndex() {
		// The live grid wins over the stored value, so a position saved in onDestroyView is
		// returned only until a new grid is created.
		if (mGridView != null) {
			return mGridView.getVisibleIndex();
		}
		return mVisibleIndex;
	}

	@Override
	public void setVisibleIndex(float visibleIndex) {
		if (mGridView != null) {
			mGridView.setVisibleIndex(visibleIndex);
		}
		else {
			mVisibleIndex = visibleIndex;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check if we have a saved state
		if (savedInstanceState != null) {
	        if (savedInstanceState.containsKey(STATE_VISIBLE_INDEX)) {
	            mVisibleIndex = savedInstanceState.getFloat(STATE_VISIBLE_INDEX);
	        }
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        // inflate the base view first
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // grab resources
        Resources res = getResources();

        // grab strings
        mUnknownAlbum = res.getString(R.string.unknown_album_name);
        // Kept so fillCoverGridItemData can substitute them for null or "<unknown>" names without
        // a Resources lookup per item.
        mUnknownArtist = res.getString(R.string.unknown_artist_name);

        // grab internal state
        boolean isLandscape = (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

        // allocate the grid view
        Context context = getActivity();
		mGridView = new DTCoverGridView(context, null);
		mGridView.setId(INTERNAL_GRID_VIEW);
		// Landscape gives 4 columns and portrait 3.
		mGridView.setColumnCount(isLandscape ? COLUMNS_LANDSCAPE : COLUMNS_PORTRAIT);
		mGridView.setOnCoverClickListener(this);

		// estimate max cover size
		mMaxCoverSize = ScaledAlbumArtwork.getGridMaxArtworkSize(context);

        // grab the bitmaps at their origin scale
        BitmapFactory.Options opts = new BitmapFactory.Options();
		// Disabling density scaling decodes the drawables at their pixel size, so a 150 px default
		// cover stays 150 px and matches the grid's cover size.
		opts.inScaled = false;
		
		// set the grid view's default cover
		int coverSize = mGridView.getCoverSize(context);
		Bitmap defaultCover = getDefaultCover(res, coverSize, opts);
		mGridView.setDefaultCover(defaultCover);
		
		// set the grid view's element highlight and fading egdes
		mGridView.setElementHighlight(BitmapFactory.decodeResource(res, R.drawable.grid_view_highlight, opts));
		mGridView.setFadingEdges(BitmapFactory.decodeResource(res, R.drawable.list_fade_top, opts),
								 BitmapFactory.decodeResource(res, R.drawable.list_fade_bottom, opts));
		
		// init our grid view
        if (mVisibleIndex != 0.0f) {
        	mGridView.setVisibleIndex(mVisibleIndex);
        	mVisibleIndex = 0.0f;
        }
		root.addView(mGridView);
        
        return root;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mGridView != null) {
			outState.putFloat(STATE_VISIBLE_INDEX, mGridView.getVisibleIndex());
		}
	}
	
	@Override
	public void onDestroyView() {
		// save the old index, so we can restore it later on
		if (mGridView != null) {
			mVisibleIndex = mGridView.getVisibleIndex();
		}
		super.onDestroyView();
	}

	@Override
	protected int backgroundForNoMediaMessage() {
		return R.drawable.grey_list_view_background;
	}

	/** pick the default cover matching the grid's cover size */
	private static Bitmap getDefaultCover(Resources res, int coverSize, BitmapFactory.Options opts) {
		int resourceId;
		// Only cover sizes 150 and 190 have a matching drawable; any other size, for example 170,
		// falls back to the generic unknown-artwork image at its own size.
		switch (coverSize) {
		case 150:
			resourceId = R.drawable.album_grid_default_cover_150;
			break;
		case 190:
			resourceId = R.drawable.album_grid_default_cover_190;
			break;
		default:
			resourceId = R.drawable.albumart_mp_unknown;
			break;
		}
		return BitmapFactory.decodeResource(res, resourceId, opts);
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
    	// only restart the loader when a reload was requested
    	FragmentActivity activity = getActivity();
    	// initLoader reuses an existing loader and its last cursor, whereas restartLoader discards
    	// it and runs onCreateLoader again, which is needed for a changed mArtistId to reach the
    	// query.
    	if (mNeedsReload) {
    		activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    	}
    	else {
    		activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
    	}
    }
    
    @Override
    public void onDestroy() {
        // Unregistering first stops further artwork callbacks from reaching a grid that is being
        // torn down.
        ScaledAlbumArtwork.removeCallback(this);
    	if (mGridView != null) {
    		// Detaching the data source before dropping the cursor keeps the grid from asking for
    		// counts or items from a cursor that is going away.
    		mGridView.setDataSource(null);
    		mGridView.destroyCache();
    	}
    	synchronized (mLock) {
        	mCursor = null;
    	}
        super.onDestroy();
    }
    
    /** update the icon for an album id */
    private void updateArtworkForAlbum(long albumId) {
    	if (mGridView != null) {
    		mGridView.resetCacheStateById(albumId);
    	}
    }
    
	@Override
	public void onArtworkGenerated(final long albumId) {
		Activity activity = getActivity();
		// When the fragment is detached the notification is dropped; the cache reset has to run on
		// the UI thread because it touches the grid view.
		if (activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateArtworkForAlbum(albumId);
				}
			});
		}
	}

	@Override
	public int getCoverGridItemCount(DTCoverGridView coverGridView) {
		synchronized (mLock) {
	        return (mCursor != null) ? mCursor.getCount() : 0;
		}
	}

	@Override
	public void fillCoverGridItemData(DTCoverGridView coverGridView, ScrollItem item) {
		synchronized (mLock) {
	        // When moveToPosition fails, for an index past the end, the item is left unchanged.
	        if (mCursor != null && mCursor.moveToPosition(item.getIdx())) {
	        	item.setId(mCursor.getLong(mColumnIndexId));
	        	String text = mCursor.getString(mColumnIndexAlbum);
	            if (text == null || text.equals("<unknown>")) {
	            	text = mUnknownAlbum;
	            }
	            item.setTextOne(text);
	            text = mCursor.getString(mColumnIndexArtist);
	            if (text == null || text.equals("<unknown>")) {
	            	text = mUnknownArtist;
	            }
	            item.setTextTwo(text);
	        }
		}
	}

	@Override
	public Bitmap getCoverGridItemBitmap(DTCoverGridView coverGridView, ScrollItem item) {

        Bitmap ret = null;
        
        // get the artwork stream
        FileInputStream stream = ScaledAlbumArtwork.streamForArtwork(item.getTextOne(), item.getTextTwo(), mMaxCoverSize);
        if (stream != null) {
	        // decode the bitmap
        	Activity activity = getActivity();
	        BitmapFactory.Options options = null;
	        // Options supplied by the activity may be shared with other decoders, so decoding
	        // locks on that object; without a provider the stream is decoded with defaults.
	        if (activity != null && activity instanceof BitmapOptionsProvider) {
	        	options = ((BitmapOptionsProvider) activity).getBitmapOptions();
	        }
	        try {
	        	if (options != null) {
	        		synchronized (options) {
	    	            ret = BitmapFactory.decodeStream(stream, null, options);
	        		}
	        	}
	        	else {
	                // decode the bitmap as is
		            ret = BitmapFactory.decodeStream(stream);
	        	}
	        }
	        catch (OutOfMemoryError e) {
	        	// Running out of memory on one cover yields null instead of crashing, and the
	        	// stream is closed either way.
	        	Log.e(TAG, "bitmap decode failed", e);
	        }
	        finally {
	        	try { stream.close(); } catch (IOException e) { /* nothing */ }
	        }
        }
        
		return ret;
	}

	@Override
	public void onCoverClick(DTCoverGridView coverGridView, ScrollItem item) {
		
		long albumId = item.getId();
		String albumName = item.getTextOne();

        // notify the listener
        if (mOnAlbumClickListener != null) {
        	// The album name passed on is the displayed text, so unknown albums arrive with the
        	// localized placeholder.
        	mOnAlbumClickListener.onItemClick(albumId, albumName);
        }
	}

	// loader callbacks
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
        // query the media store for albums, sort by album name
        String[] cols = new String[] {
                "_id", "AlbumName", "ArtistName"
        };

        // restrict to a single artist if one was set
        String whereClause = null;
        String[] whereArgs = null;
        // -1 means no artist filter; for artist 42 the query becomes "ArtistId=?" with argument
        // "42".
        if (mArtistId != -1) {
        	whereClause = "ArtistId=?";
        	whereArgs = new String[] { String.valueOf(mArtistId) };
        }
        
        // run the cursor query on a background thread
		return new CursorLoader(getActivity(), DtMediaStore.Album.CONTENT_URI, cols,
				whereClause, whereArgs, "SortAlbumName COLLATE UNICODE");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        synchronized (mLock) {
        	// invalidate old cursor
        	mCursor = data;
        	if (mCursor != null) {
        		// fill the data based on the cursor
		        mColumnIndexId = mCursor.getColumnIndex("_id");
		        mColumnIndexAlbum = mCursor.getColumnIndex("AlbumName");
		        mColumnIndexArtist = mCursor.getColumnIndex("ArtistName");
        	}
	        
	        // grab the activity and view first, because we might be attached to
	        // a pager adapter that's not really shown right now
	        View view = getView();
	        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
	        // Skipped when the fragment has no view or activity, such as an off-screen pager page;
	        // the data source is still attached below.
	        if (activity != null && view != null) {
		        if (mCursor == null) {
		        	if (activity.supportsDatabaseStatus()) {
		        		activity.showDatabaseStatus();
		        	}
		        	// A null cursor is answered by retrying the query after 1000 ms through
		        	// handleMessage, and this repeats for as long as loads keep returning null.
		        	mHandler.sendEmptyMessageDelayed(WHAT_RESTART_LOADER, 1000);
		        }
		        else {
		        	if (activity.supportsDatabaseStatus()) {
		        		activity.hideDatabaseStatus();
		        	}

	        		int count = mCursor.getCount();
		        	if (count == 0) {
				        showNoMediaMessage(INTERNAL_GRID_VIEW, R.string.empty_music, R.drawable.no_music_image);
		        	}
		        	else {
				        hideNoMediaMessage(INTERNAL_GRID_VIEW);
				        
				        // generate artwork for all the albums not yet loaded
				        ScaledAlbumArtwork.generateArtwork(activity, this, count);
		        	}
		        }
	        }
		}
		
		// Attached after the cursor and indexes are set, so the grid's first count request sees
		// the new data.
		mGridView.setDataSource(this);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// mark the cursor as invalid
        mGridView.setDataSource(null);
        synchronized (mLock) {
        	mCursor = null;
        }
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// The base class gets the first chance; only messages it does not consume are checked
		// here, and false is returned for unknown codes.
		if (super.handleMessage(msg)) {
			return true;
		}
		boolean ret = true;

		switch (msg.what) {
		case WHAT_RESTART_LOADER:
	        BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
	        if (activity != null) {
	        	activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
	        }
			break;
		default:
			ret = false;
			break;
		}
		
		return ret;
	}
}
