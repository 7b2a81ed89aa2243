/*
 * Binds album rows from a cursor into list views and loads each row's artwork on a dedicated
 * worker thread. swapCursor can prepend a synthetic "all songs" row by merging a one-row
 * MatrixCursor in front of the query result. bindView queues a fetch request on BackgroundHandler,
 * which decodes the bitmap off the UI thread and posts an ArtworkRunnable back to it. Because list
 * views are recycled, the row's current id is compared with the requested album id before
 * decoding, after decoding and again on the UI thread, so stale artwork is never shown. quit ends
 * the worker thread.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.SectionIndexer;

import java.io.FileInputStream;
import java.io.IOException;

public class AlbumListAdapter extends BaseListAdapter implements SectionIndexer {
	
	private static final String TAG = "AlbumListAdapter";

	// special row
	public static final int ALL_SONGS = -2; // album ID

	private MusicUtils.BackgroundWorker mBackgroundWorker = null;
	private BackgroundHandler mBackgroundHandler = null;

	private int mIndexId = -1;
	private int mIndexAlbum = -1;
	private int mIndexArtist = -1;
	
	private String mUnknownAlbum = null;
	private String mUnknownArtist = null;
	
	private boolean mAddAllSongsRow = false;
	
    /**
     * Shared by every decode; safe only because all decodes run on the single worker thread.
     */
    private BitmapFactory.Options mBitmapOptions = new BitmapFactory.Options();
    private int mArtworkSize = 0;

	public AlbumListAdapter(Activity context) {
		super(context);

        mArtworkSize = ScaledAlbumArtwork.getListArtworkSize(context);
        
    	// set up options
    	// performance tuning, use a larger temp storage buffer
    	mBitmapOptions.inTempStorage = new byte[128 * 1024];
    	// try to use a shared buffer
    	mBitmapOptions.inInputShareable = true;
    	// purge, if necessary
    	mBitmapOptions.inPurgeable = true;
    	// don't scale
    	mBitmapOptions.inScaled = false;
    	
    	// grab strings
    	mUnknownAlbum = context.getString(R.string.unknown_album_name);
    	mUnknownArtist = context.getString(R.string.unknown_artist_name);
    	
		mBackgroundWorker = new MusicUtils.BackgroundWorker("thumbnail worker");
		mBackgroundHandler = new BackgroundHandler(context, mBackgroundWorker.getLooper());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// cached id
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		viewHolder.id = cursor.getLong(mIndexId);
		
		// check for unknown text
		boolean done = false;

		// first text
        String text = cursor.getString(mIndexAlbum);
        if (text == null || text.equals("<unknown>")) {
        	text = mUnknownAlbum;
        	// An unknown album or artist suppresses the artwork request, so such rows keep the
        	// default album icon.
        	done = true;
        }
        viewHolder.line1.setText(text);
        String albumName = text;
        
        // second text
        text = cursor.getString(mIndexArtist);
        if (text == null || text.equals("<unknown>")) {
        	text = mUnknownArtist;
        	done = true;
        }
        viewHolder.line2.setText(text);
        String artistName = text;
        
    	// The synthetic row gets a fixed icon and never triggers an artwork fetch.
    	if (viewHolder.id == ALL_SONGS) {
			// set default icon
    		viewHolder.icon.setImageResource(R.drawable.all_songs_icon);
    	}
    	else {
    		// set default icon
    		viewHolder.icon.setImageResource(R.drawable.row_album_icon);
			if (!done) {
				// send message
				Object[] obj = new Object[] {
					viewHolder.id,
					viewHolder,
					albumName,
					artistName
				};
				// The message carries {id, holder, album, artist}; handleMessage reads them back
				// by these positions, so the order must stay in step.
				Message msg = mBackgroundHandler.obtainMessage(BackgroundHandler.WHAT_FETCH_ARTWORK, obj);
				mBackgroundHandler.sendMessage(msg);
			}
    	}
	}
	
    /** update the icon for an album id */
    public void updateIconForView(View view) {
    	// Requests artwork again from the texts currently shown on the row, without the
    	// unknown-name check that bindView applies.
    	ViewHolder viewHolder = (ViewHolder) view.getTag();
    	String albumName = viewHolder.line1.getText().toString();
    	String artistName = viewHolder.line2.getText().toString();

    	// send message
		Object[] obj = new Object[] {
			viewHolder.id,
			viewHolder,
			albumName,
			artistName
		};
		Message msg = mBackgroundHandler.obtainMessage(BackgroundHandler.WHAT_FETCH_ARTWORK, obj);
		mBackgroundHandler.sendMessage(msg);
    }

	/** Ends the artwork worker thread; queued requests are dropped. */
	public void quit() {
		mBackgroundWorker.quit();
	}

	public void setAddAllSongsRow(boolean addRow) {
		mAddAllSongsRow = addRow;
	}
	
	@Override
	public Cursor swapCursor(Cursor cursor) {
        if (cursor != null) {
    		mIndexId = cursor.getColumnIndex("_id");
    		mIndexAlbum = cursor.getColumnIndex("AlbumName");
    		mIndexArtist = cursor.getColumnIndex("ArtistName");
        	// The extra row is built with the incoming cursor's column names, so the cached
        	// indexes line up in both cursors of the merge.
        	if (mAddAllSongsRow) {
				String[] cols = cursor.getColumnNames();
				MatrixCursor matrixCursor = new MatrixCursor(cols, 1);
				Object[] row = new Object[cols.length];
				row[mIndexId] = ALL_SONGS;
				row[mIndexAlbum] = mContext.getString(R.string.view_all);
				row[mIndexArtist] = mContext.getString(R.string.view_all_detail);
				matrixCursor.addRow(row);
				cursor = new RetrievableMergeCursor(new Cursor[] { matrixCursor, cursor });
        	}
        }
		return super.swapCursor(cursor, "SortAlbumName");
	}
	
	private class BackgroundHandler extends Handler {
		
		public static final int WHAT_FETCH_ARTWORK = 1;

		private Activity mActivity = null;
		
		BackgroundHandler(Activity activity, Looper looper) {
			super(looper);
			mActivity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			
			// what kind of message are we handling?
			switch (msg.what) {
			case WHAT_FETCH_ARTWORK:
		    	// thumbnail artwork request
		    	// message object is passed as {long ID, ViewHolder viewHolder, String albumName, String artistName}
				Object[] obj = (Object[]) msg.obj;
				ViewHolder viewHolder = (ViewHolder) obj[1];
				long albumId = (Long) obj[0];
				
				// check if the asynchronous request id changed, if so, discard, and return
				if (albumId == viewHolder.id) {
					// get artwork stream
					String albumName = (String) obj[2];
					String artistName = (String) obj[3];
					FileInputStream stream = ScaledAlbumArtwork.streamForArtwork(albumName, artistName, mArtworkSize);
					
					if (stream != null) {
						Bitmap bmp = null;
						try {
							// thumbnail artwork request
							bmp = BitmapFactory.decodeStream(stream, null, mBitmapOptions);
						}
						catch (OutOfMemoryError e) {
							Log.e(TAG, "bitmap decode failed", e);
							bmp = null;
						}
						finally {
				        	try { stream.close(); } catch (IOException e) { /* nothing */ }
						}

						// Checked again after decoding, since the row may have been rebound while
						// the bitmap was read.
						if (viewHolder.id == albumId && bmp != null) {
				        	mActivity.runOnUiThread(new ArtworkRunnable(viewHolder, albumId, bmp));
						}
					}
				}
				break;
			}
		}

		private class ArtworkRunnable implements Runnable {
			private ViewHolder mViewHolder = null;
			private Bitmap mArtwork = null;
			private long mAlbumId = -1;
			ArtworkRunnable(ViewHolder viewHolder, long albumId, Bitmap artwork) {
				mViewHolder = viewHolder;
				mAlbumId = albumId;
				mArtwork = artwork;
			}
			@Override
			public void run() {
				// Final check on the UI thread; a bitmap that arrives too late is not displayed
				// and is recycled to free its memory at once.
				if (mViewHolder.id == mAlbumId) {
	    			mViewHolder.icon.setImageBitmap(mArtwork);
				}
				else {
					mArtwork.recycle();
					mArtwork = null;
				}
			}
		}
	}
}
