/*
 * Shows playlist rows, with three smart playlists placed ahead of the stored ones. When a new
 * cursor arrives, `swapCursor` saves its column positions, builds those three rows in an in-memory
 * cursor using the same columns, and merges it in front of the real cursor. `bindView` then reads
 * every row, built-in or stored, through the saved positions. The positions must be saved before
 * the built-in rows are made, since `createSmartPlaylistRow` writes into them.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.valreVel.providers.media.shared.DtMediaStore;

public class PlaylistListAdapter extends BaseListAdapter implements
        SectionIndexer {

    public PlaylistListAdapter(Context context) {
        super(context);
    }

    private int mIndexId = -1;
    private int mIndexName = -1;
    private int mIndexType = -1;

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = super.newView(context, cursor, parent);

        ViewHolder vh = (ViewHolder) (v.getTag());
        // Playlist rows show no play indicator, duration or second line.
        vh.play_indicator.setVisibility(View.GONE);
        vh.duration.setVisibility(View.GONE);
        vh.line2.setVisibility(View.GONE);
        vh.line1.setTypeface(Typeface.DEFAULT);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder vh = (ViewHolder) (view.getTag());

        vh.id = cursor.getLong(mIndexId);

        vh.line1.setText(cursor.getString(mIndexName));

        int type = cursor.getInt(mIndexType);
        // Smart collections, including the three built-in rows, get the smart icon; any other type
        // gets the plain playlist icon.
        if (type == DtMediaStore.MediaCollectionType.Smart
                .Value()) {
            vh.icon.setImageResource(R.drawable.row_smartplaylist_icon);
        } else {
            vh.icon.setImageResource(R.drawable.row_playlist_icon);
        }
    }

    /**
     * Fixed negative ids for the built-in rows; the list fragment shows no context menu for
     * negative ids.
     */
    public final static long RECENTLY_ADDED_PLAYLIST = -2;
    public final static long TOP_RATED_PLAYLIST = -3;
    public final static long MOST_PLAYED_PLAYLIST = -4;

    @Override
    public Cursor swapCursor(Cursor c) {

        if (c != null) {
            // The cursor must have these three columns, because the built-in rows are written at
            // these positions.
            mIndexId = c.getColumnIndex("_id");
            mIndexName = c.getColumnIndex("Name");
            mIndexType = c
                    .getColumnIndex("MediaCollectionType");

            // prepend the smart playlists to the real ones
            String names[] = c.getColumnNames();
            // The capacity of 3 matches the three rows added below.
            MatrixCursor mc = new MatrixCursor(names,
                    3 /* # of smart collections */);
            mc.addRow(createSmartPlaylistRow(names.length,
                    RECENTLY_ADDED_PLAYLIST, R.string.recentlyadded));
            mc.addRow(createSmartPlaylistRow(names.length,
                    TOP_RATED_PLAYLIST, R.string.toprated));
            mc.addRow(createSmartPlaylistRow(names.length,
                    MOST_PLAYED_PLAYLIST, R.string.mostplayed));
            Cursor mergeCursor = new RetrievableMergeCursor(
                    new Cursor[] { mc, c });
            c = mergeCursor;
        }

        // The merged cursor goes to the base adapter along with the `Name` column.
        return super.swapCursor(c, "Name");
    }

    private Object[] createSmartPlaylistRow(int width, long id, int name_resid) {
        // Columns other than id, name and type stay null in the built-in rows.
        Object row[] = new Object[width];
        row[mIndexId] = id;
        row[mIndexName] = mContext.getString(name_resid);
        row[mIndexType] = DtMediaStore.MediaCollectionType.Smart.Value();
        return row;
    }
}
