package com.valreVel.androidPlayer;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * The library's playlists (the podcast ones with the "podcastList" extra); a tap plays one.
 */
public class PlaylistBrowserActivity extends ListActivity {

    private Cursor mCursor;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        boolean podcasts = getIntent().getBooleanExtra("podcastList", false);
        setTitle(podcasts ? R.string.podcasts_title : R.string.playlists_title);
        String where = "Type " + (podcasts ? "=" : "!=") + " ?";
        mCursor = MusicUtils.query(this, DtMediaStore.MediaCollections.CONTENT_URI, new String[] { "_id", "Name" },
                where, new String[] { "" + DtMediaStore.MediaCollectionType.Podcast.ordinal() }, "Name");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mCursor,
                new String[] { "Name" }, new int[] { android.R.id.text1 }, 0));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        MusicUtils.playPlaylist(this, id);
    }

    @Override
    public void onDestroy() {
        if (mCursor != null) {
            mCursor.close();
        }
        super.onDestroy();
    }
}
