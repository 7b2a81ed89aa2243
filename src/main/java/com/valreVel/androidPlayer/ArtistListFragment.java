/*
 * Lists the library's artists, optionally narrowed by a search filter. A long-press menu lets the
 * user play, queue, add to a playlist or delete all of an artist's songs. onCreateLoader builds
 * the CursorLoader query whose rows feed ArtistListAdapter. The long-press handler stores the
 * artist's id and name, and the menu handlers and the playlist-creation result then use them to
 * fetch the artist's song ids through MusicUtils.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valreVel.providers.media.shared.DtMediaStore;

public class ArtistListFragment extends BaseListFragment implements
		MusicUtils.Defs {
	@SuppressWarnings("unused")
	private static final String TAG = "ArtistListFragment";

	/**
	 * Set when the long-press menu opens and read afterwards by onContextItemSelected and
	 * onActivityResult; -1 until a row has been pressed.
	 */
	private long mMenuSelectedArtistId = -1;
	private String mMenuSelectedArtistName = null;

	public ArtistListFragment() {
	}

	@Override
	BaseListAdapter createAdapter() {
		return new ArtistListAdapter(getActivity());
	}

	@Override
	int getLoaderId() { return 1630008173; }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setNoMediaResources(R.string.empty_music, R.drawable.no_music_image);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mOnItemClickListener != null) {
			BaseListAdapter.ViewHolder vh = (BaseListAdapter.ViewHolder) v
					.getTag();
			String artistName = vh.line1.getText().toString();
			// Reports the row id with the name as displayed on the row, placeholder included.
			mOnItemClickListener.onItemClick(id, artistName);
		}
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // There is no All Songs row to skip here, so every row with a cursor gets the menu.
        Cursor cursor = (Cursor) getListAdapter().getItem(mi.position);
        if (cursor == null) {
            return;
        }
        Activity activity = getActivity();
        activity.getMenuInflater().inflate(R.menu.artist_context_menu, menu);
        int titleIdx = cursor.getColumnIndex("ArtistName");
        mMenuSelectedArtistId = mi.id;
        mMenuSelectedArtistName = cursor.getString(titleIdx);
        menu.setHeaderTitle(mMenuSelectedArtistName);
        MenuItem item = menu.findItem(R.id.add_to_playlist);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MusicUtils.makePlaylistMenu(activity, sub);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Activity activity = getActivity();
        boolean handled = true;
        switch (item.getItemId()) {
        // Item id 4 launches playlist creation, and onActivityResult finishes the job under
        // request code 4.
        case 4:
        	Intent intent = new Intent();
            intent.setClass(activity, CreatePlaylist.class);
            startActivityForResult(intent, 4);
            break;
        	
        case R.id.play: {
            long[] list = MusicUtils.getSongListForArtist(activity, mMenuSelectedArtistId);
            int position = 0;
            // Playback starts at the first of the artist's songs.
            MusicUtils.playAll(activity, list, position, false);
        	break;
        }
        
        case R.id.add_to_queue: {
            long[] list = MusicUtils.getSongListForArtist(activity, mMenuSelectedArtistId);
            MusicUtils.addToCurrentPlaylist(activity, list);
            break;
        	}
        	
        case 3: {
            long[] list = MusicUtils.getSongListForArtist(activity, mMenuSelectedArtistId);
            // The target playlist id comes from the menu item's intent and defaults to 0.
            long playlist = item.getIntent().getLongExtra("playlist", 0);
            MusicUtils.addToPlaylist(activity, list, playlist, true);
            break;
        	}

        case R.id.delete: {
            long[] list = MusicUtils.getSongListForArtist(activity, mMenuSelectedArtistId);
            String f = getString(R.string.delete_artist_desc);
            String desc = String.format(f, mMenuSelectedArtistName);
            Bundle b = new Bundle();
            b.putString("description", desc);
            b.putLongArray("items", list);
            // Reuses the intent declared in case 4. The description is the delete_artist_desc
            // string formatted with the artist's name.
            intent = new Intent();
            intent.setClass(activity, DeleteItems.class);
            intent.putExtras(b);
            startActivityForResult(intent, -1);
            break;
        }

        default:
            handled = super.onContextItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	switch (requestCode) {
	    	case 4:
	    		// -1 equals Activity.RESULT_OK. For a uri ending in /5, the artist's songs go into
	    		// playlist 5.
	    		if (resultCode == -1) {
	    			Uri uri = intent.getData();
	    			if (uri != null) {
	    				Activity activity = getActivity();
	    		        long[] list = MusicUtils.getSongListForArtist(activity, 
	    		        		mMenuSelectedArtistId);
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
        // Name and SortName are aliased to ArtistName and SortArtistName, the names that the
        // adapter, the filter and the sort order rely on.
        String[] cols = new String[] {
                "_id", "Name AS ArtistName",
                "AlbumCount", "MediaCount",
                "SortName AS SortArtistName"
        };
        
        String where = null;
        String whereArgs[] = null;
        // Each space-separated word must occur in the artist name. The filter "the band" yields
        // "ArtistName LIKE ? AND ArtistName LIKE ?" with the arguments %the% and %band%.
        if (mFilter != null) {
            StringBuilder w = new StringBuilder();
            String[] searchWords = mFilter.split(" ");
            whereArgs = new String[searchWords.length];
            for (int i = 0; i < searchWords.length; i++) {
                if (i > 0) {
                    w.append(" AND ");
                }
                w.append("ArtistName" + " LIKE ?");
                whereArgs[i] = "%"+searchWords[i]+"%";
            }
            where = w.toString();
        }
        return new CursorLoader(getActivity(), DtMediaStore.Artist.CONTENT_URI, cols, where, whereArgs,
                "SortArtistName COLLATE UNICODE");
    }
}
