/*
 * Shows the library's albums as a list, optionally limited to one artist and narrowed by a search
 * filter. A long-press menu lets the user queue an album's songs, add them to a playlist or delete
 * them. A CursorLoader query built in onCreateLoader feeds the AlbumListAdapter. When loading
 * finishes, artwork generation starts for the loaded row count, and each finished album calls back
 * onArtworkGenerated, which refreshes that album's visible row on the UI thread. The long-press
 * handler records the album's id and name first, and the menu handlers and the playlist-creation
 * result read those fields later.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valreVel.providers.media.shared.DtMediaStore;

public class AlbumListFragment extends BaseListFragment implements
		ScaledAlbumArtwork.Callback,
		MusicUtils.Defs {
	@SuppressWarnings("unused")
	private static final String TAG = "AlbumListFragment";

	/**
	 * Id and name of the album last long-pressed. They are set in onCreateContextMenu and read by
	 * onContextItemSelected and, after a playlist is created, by onActivityResult, so they must be
	 * set before either of those runs.
	 */
	private long mMenuSelectedAlbumId = -1;
	private String mMenuSelectedAlbumName = null;
	/**
	 * -1 shows every album; any other value limits the query to that artist's albums and turns on
	 * the All Songs row.
	 */
	private long mArtistId = -1;

	public AlbumListFragment() {
	}

	public void setArtistId(long artistId) {
		mArtistId = artistId;
		// Flags a reload so the next load applies the new artist limit.
		mNeedsReload = true;
	}

	@Override
	BaseListAdapter createAdapter() {
		return new AlbumListAdapter(getActivity());
	}

	@Override
	int getLoaderId() { return 1314425348; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setNoMediaResources(R.string.empty_music, R.drawable.no_music_image);
	}

	@Override
	public void onDestroy() {
		// Unregistered first so the artwork generator stops calling back into a fragment that is
		// going away.
		ScaledAlbumArtwork.removeCallback(this);
		// The adapter's artwork thread ends with the screen.
		if (mAdapter != null) {
			((AlbumListAdapter)mAdapter).quit();
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mOnItemClickListener != null) {
			// The row's holder supplies the album name as displayed, which is reported together
			// with the row id.
			BaseListAdapter.ViewHolder vh = (BaseListAdapter.ViewHolder) v
					.getTag();
			String albumName = vh.line1.getText().toString();
			mOnItemClickListener.onItemClick(id, albumName);
		}
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (mi.id == -2) {
            // don't do any context menu for the "All Songs" line
            return;
        }
        // The item is read as a cursor on the pressed row; with no cursor there is nothing to
        // build a menu for.
        Cursor cursor = (Cursor) getListAdapter().getItem(mi.position);
        if (cursor == null) {
            return;
        }
        Activity activity = getActivity();
        activity.getMenuInflater().inflate(R.menu.album_context_menu, menu);
        int titleIdx = cursor.getColumnIndex("AlbumName");
        mMenuSelectedAlbumId = mi.id;
        mMenuSelectedAlbumName = cursor.getString(titleIdx);
        menu.setHeaderTitle(mMenuSelectedAlbumName);
        MenuItem item = menu.findItem(R.id.add_to_playlist);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // The add-to-playlist submenu is filled with the playlists that exist when the
                // menu opens.
                MusicUtils.makePlaylistMenu(activity, sub);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Activity activity = getActivity();
        boolean handled = true;
        switch (item.getItemId()) {
        // Item id 4 opens the playlist creator, whose result comes back to onActivityResult under
        // request code 4.
        case 4:
        	Intent intent = new Intent();
            intent.setClass(activity, CreatePlaylist.class);
            startActivityForResult(intent, 4);
            break;
        
        case R.id.add_to_queue: {
            long[] list = MusicUtils.getSongListForAlbum(activity, mMenuSelectedAlbumId);
            MusicUtils.addToCurrentPlaylist(activity, list);
            break;
        	}
        	
        case 3: {
            long[] list = MusicUtils.getSongListForAlbum(activity, mMenuSelectedAlbumId);
            // The target playlist id travels in the menu item's intent extra; 0 is used when the
            // extra is missing.
            long playlist = item.getIntent().getLongExtra("playlist", 0);
            MusicUtils.addToPlaylist(activity, list, playlist, true);
            break;
        	}

        case R.id.delete: {
            long[] list = MusicUtils.getSongListForAlbum(activity, mMenuSelectedAlbumId);
            String f = getString(R.string.delete_album_desc);
            String desc = String.format(f, mMenuSelectedAlbumName);
            Bundle b = new Bundle();
            b.putString("description", desc);
            b.putLongArray("items", list);
            // Reuses the intent variable declared under case 4, which Java scopes to the whole
            // switch body.
            intent = new Intent();
            intent.setClass(activity, DeleteItems.class);
            intent.putExtras(b);
            startActivityForResult(intent, -1);
            break;
        }

        default:
            // Any item id not handled here goes to the base class, and its answer is returned.
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch (requestCode) {
	    	case 4:
	    		// -1 equals Activity.RESULT_OK, so a cancelled creation adds nothing.
	    		if (resultCode == -1) {
	    			Uri uri = intent.getData();
	    			if (uri != null) {
	    				Activity activity = getActivity();
	    		        long[] list = MusicUtils.getSongListForAlbum(activity, 
	    		        		mMenuSelectedAlbumId);
	    		        // The new playlist's id is the last path segment of the returned uri: a
	    		        // uri ending in /12 adds the album's songs to playlist 12.
	    		        MusicUtils.addToPlaylist(activity, list, 
	    		        		Long.parseLong(uri.getLastPathSegment()),
	    		        		true);
	    			}
	    		}
	    		break;
	    		
	    	default:
	    	    super.onActivityResult(requestCode, resultCode, intent);
	    	    break;
    	}
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] cols = new String[] {
                "_id", "AlbumName", "ArtistName",
                "SortAlbumName"
        };
        
        // The library serves no artists/#/albums: an artist's albums are those of its songs.
        Uri media_uri = DtMediaStore.Album.CONTENT_URI;
        
        String where = null;
        String whereArgs[] = null;
        // The artist limit keeps only albums that own at least one song by that artist.
        if (mArtistId != -1) {
        	where = "_id IN (SELECT AlbumId FROM Media WHERE ArtistId=?)";
        	whereArgs = new String[] { String.valueOf(mArtistId) };
        }
        // Each space-separated word must appear in the album name joined with the artist name. For
        // example, the filter "red hot" gives two LIKE terms with the arguments %red% and %hot%.
        // Two spaces in a row yield an empty word, whose %% term matches every row.
        if (mFilter != null) {
            StringBuilder w = new StringBuilder();
            String[] searchWords = mFilter.split(" ");
            whereArgs = new String[searchWords.length];
            for (int i = 0; i < searchWords.length; i++) {
                if (i > 0) {
                    w.append(" AND ");
                }
                w.append("AlbumName" + "||")
                .append("ArtistName" + " LIKE ?");
                whereArgs[i] = "%"+searchWords[i]+"%";
            }
            // When an artist is also set, its clause wraps the word terms. Artist 7 with the
            // filter "red hot" gives "_id IN (...) AND (… LIKE ? AND … LIKE ?)" with the arguments
            // 7, %red%, %hot%, so the argument order matches the placeholder order.
            if (where != null) {
                // the artist's id stays the first argument
                String[] allArgs = new String[whereArgs.length + 1];
                allArgs[0] = String.valueOf(mArtistId);
                System.arraycopy(whereArgs, 0, allArgs, 1, whereArgs.length);
                whereArgs = allArgs;
                w.insert(0, where + " AND (").append(")");
            }
            where = w.toString();
        }
        return new CursorLoader(getActivity(), media_uri, cols, where, whereArgs,
                "SortAlbumName COLLATE UNICODE");    	
    }

    /**
     * Turns on the All Songs row only for an artist's albums, before the base class receives the
     * new cursor. It then starts artwork generation for as many albums as the cursor holds. With
     * no activity or no data, artwork generation is skipped.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
    	((AlbumListAdapter)mAdapter).setAddAllSongsRow(mArtistId != -1);

    	final FragmentActivity activity = getActivity();
    	if ((activity != null) && (data != null)) {
    		final int numAlbums = data.getCount();
    		ScaledAlbumArtwork.generateArtwork(activity, this, numAlbums);
    	}

    	super.onLoadFinished(loader, data);
	}

    /**
     * Updates the icon of the visible row for the given album, if any.
     */
    private void updateArtworkForAlbum(long albumId) {
		// getListView needs the fragment's view, so when there is no view nothing is updated.
		ListView lv = getView() != null ? getListView() : null;
    	if (lv != null) {
    		final int firstPos = lv.getFirstVisiblePosition();
    		final int lastPos = lv.getLastVisiblePosition();
    		if ((firstPos == ListView.INVALID_POSITION) || (lastPos == ListView.INVALID_POSITION)) {
    			return;
    		}

    		for (int i = firstPos; i <= lastPos; ++i) {
    			// Only update the visible album that has the matching id
    			final long rowId = lv.getItemIdAtPosition(i);
    			if (rowId == albumId) {
    				// Children are indexed from the first visible row: with rows 10 to 15 visible,
    				// a match at position 12 is child 2.
    				View v = lv.getChildAt(i - firstPos);
    				if (v != null) {
    					((AlbumListAdapter)mAdapter).updateIconForView(v);
    				}
    				// Only the first visible row with that id is refreshed.
    				break;
    			}
    		}
    	}    	
    }

	@Override
	public void onArtworkGenerated(final long albumId) {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			// Views may be touched only on the UI thread, so the refresh is posted there. A
			// detached fragment has no activity and drops the update.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateArtworkForAlbum(albumId);					
				}
			});
		}
	}

	/**
	 * Requires the host activity to be a BaseFragmentActivity, which is asked to go back through
	 * goBackDelayed.
	 */
	@Override
	protected void onListBecameEmpty() {
		((BaseFragmentActivity)getActivity()).goBackDelayed();
	}

}
