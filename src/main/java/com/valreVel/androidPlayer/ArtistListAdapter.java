/*
 * Binds artist rows from a cursor. Each row shows the artist name, using a localized placeholder
 * when the name is null or MediaStore's unknown marker. The second line counts albums for a known
 * artist and songs for the unknown one. Column positions are looked up once per new cursor in
 * swapCursor and reused by every bindView call, and a single Formatter writing into a reused
 * buffer builds the count labels.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import java.util.Formatter;
import java.util.Locale;

public class ArtistListAdapter extends BaseListAdapter implements SectionIndexer {
    /**
     * Column positions stay -1 until a cursor arrives, so swapCursor must run before bindView
     * reads them.
     */
    private int mIndexArtistName = -1;
    private int mIndexAlbumCount = -1;
    private int mIndexMediaCount = -1;
    private StringBuilder mFormatBuilder = null;
    private Formatter mFormatter = null;

    public ArtistListAdapter(Context context) {
        super(context);
        
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view =  super.newView(context, cursor, parent);
        
        ViewHolder vh = (ViewHolder) view.getTag();
        // The icon view starts hidden for artist rows.
        vh.icon.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    	
    	ViewHolder vh = (ViewHolder) view.getTag();
        vh.icon.setBackgroundResource(R.drawable.row_album_icon);

        String artistName = cursor.getString(mIndexArtistName);
        boolean unknown = artistName == null || artistName.equals(MediaStore.UNKNOWN_STRING);
        if (unknown) {
            artistName = mContext.getResources().getString(R.string.unknown_artist_name);
        }
        vh.line1.setText(artistName);

        int numAlbums = cursor.getInt(mIndexAlbumCount);
        int numSongs = cursor.getInt(mIndexMediaCount);
        String songs_albums = makeAlbumsSongsLabel(numAlbums, numSongs, unknown);
        vh.line2.setText(songs_albums);

    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // A null cursor keeps the old indices and is still passed on to the base class.
        if (c != null) {
        	mIndexArtistName = c.getColumnIndex("ArtistName");
        	mIndexAlbumCount = c.getColumnIndex("AlbumCount");
        	mIndexMediaCount = c.getColumnIndex("MediaCount");
        }

    	return super.swapCursor(c, "SortArtistName");
    }

    private String makeAlbumsSongsLabel(int numAlbums, int numSongs, boolean isUnknown) {
        // There are two formats for the albums/songs information:
        // "N Songs"   - used if the artist is unknown
        // "N Albums"  - used if the artist is known
        final StringBuilder songs_albums = new StringBuilder();

        final Resources r = mContext.getResources();
        String f;
        if (!isUnknown) {
            f = r.getQuantityText(R.plurals.Nalbums, numAlbums).toString();
            // The shared buffer is cleared before each format so earlier labels don't pile up. For
            // example, a known artist with 3 albums takes the Nalbums plural form for 3 and
            // formats 3 into it.
            mFormatBuilder.setLength(0);
            mFormatter.format(f, Integer.valueOf(numAlbums));
            songs_albums.append(mFormatBuilder);
        } else {
            f = r.getQuantityText(R.plurals.Nsongs, numSongs).toString();
            mFormatBuilder.setLength(0);
            mFormatter.format(f, Integer.valueOf(numSongs));
            songs_albums.append(mFormatBuilder);
        }
        
        return songs_albums.toString();
    }

}
