/*
 * Lists stored normal playlists from the media collections provider, narrowed by the current
 * filter words and sorted by name. Rows are shown through `PlaylistListAdapter`, which places the
 * smart playlists first. A click hands the row's id and label to the listener. A long press on a
 * stored playlist opens a menu to delete it or open the rename screen.
 */
package com.valreVel.androidPlayer;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valreVel.providers.media.shared.DtMediaStore;

import java.util.ArrayList;

public class PlaylistListFragment extends BaseListFragment {
    
    private final static String TAG = "PlaylistListFragment";
       
    BaseListAdapter createAdapter() {
        return new PlaylistListAdapter(getActivity());
    }
    
    int getLoaderId() {
        // The fixed id under which this fragment's loader is registered.
        return 1690869318;
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mOnItemClickListener != null) {
            BaseListAdapter.ViewHolder vh = (BaseListAdapter.ViewHolder) (v.getTag());
            // The name is taken from the row's displayed text, so built-in rows pass their
            // localized label.
            String playlistName = vh.line1.getText().toString();
            mOnItemClickListener.onItemClick(id, playlistName);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        Activity activity = getActivity();
        // No context menu is shown when the activity was started to create a shortcut.
        if (Intent.ACTION_CREATE_SHORTCUT.equals(activity.getIntent().getAction())) {
            return;
        }
        
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Built-in smart rows have negative ids, so they get no menu.
        if (mi.id >= 0) {
            Cursor c = (Cursor) getListAdapter().getItem(mi.position);
            if (c == null) {
                return;
            }
            MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(R.menu.playlist_context_menu, menu);
            int idIdx = c.getColumnIndex("Name");
            mMenuSelectedPlaylistId = mi.id;
            mMenuSelectedPlaylistName = c.getString(idIdx);
            menu.setHeaderTitle(mMenuSelectedPlaylistName);
        }
    }
    
    private long mMenuSelectedPlaylistId = -1;
    private String mMenuSelectedPlaylistName = null;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Activity activity = getActivity();
        switch (item.getItemId()) {
            case R.id.delete:
                // Deletes the playlist by appending its id to the collections content URI.
                Uri uri = ContentUris.withAppendedId(
                        DtMediaStore.MediaCollections.CONTENT_URI, mi.id);
                ContentResolver resolver = activity.getContentResolver();
                resolver.delete(uri, null, null);
                MusicUtils.makeToast(activity, R.string.playlist_deleted_message, 0).show();
                break;
        case R.id.rename:
            Intent intent = new Intent();
            intent.setClass(activity, RenamePlaylist.class);
            // The rename screen gets the playlist id in the `rename` extra.
            intent.putExtra("rename", mi.id);
            startActivityForResult(intent, -1);
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // `Type` is aliased to `MediaCollectionType` so the adapter finds the column by that name.
        String cols[] = new String[] {
        "_id",
        "Name",
        "Type AS MediaCollectionType"
        };
        
        // Each filter word adds its own clause, so a name must contain every word; for example
        // "rock 80s" gives "Type=? AND Name LIKE ? AND Name LIKE ?" with the normal type value,
        // "%rock%" and "%80s%".
        StringBuilder where = new StringBuilder();
        ArrayList<String> whereArgList = new ArrayList<String>();
        where.append("Type" + "=?");
        whereArgList.add(String.valueOf(DtMediaStore.MediaCollectionType.Normal.Value()));
        
        if(mFilter != null) {
            // Splitting on single spaces turns a double space into an empty word, whose "%%"
            // pattern matches any name.
            String[] words = mFilter.split(" ");
            for(int i=0; i < words.length; ++i) {
                where.append(" AND ");
                where.append("Name" + " LIKE ?");
                whereArgList.add("%" + words[i] + "%");
            }
        }
        String[] whereArgs = whereArgList.toArray(new String[whereArgList.size()]);
        // Names are sorted with the UNICODE collation.
        return new CursorLoader(
            getActivity(),
            DtMediaStore.MediaCollections.CONTENT_URI,
            cols, where.toString() /*selection*/, whereArgs /*selectionArgs*/,
            "Name" + " COLLATE UNICODE");
    }
   
}
