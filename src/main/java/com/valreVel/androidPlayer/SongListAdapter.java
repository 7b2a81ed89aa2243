package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

/**
 * Song rows: title, artist and duration, with the playing song marked. The list can begin with a
 * "shuffle all" row (id -2, which MediaListFragment plays as a shuffle), and a playlist's rows show
 * their drag handle. The Duration column is in milliseconds.
 */
public class SongListAdapter extends BaseListAdapter {
	/** id of the leading "shuffle all" row */
	public static final long SHUFFLE_ALL = -2;

	private final boolean mAddShuffleRow;
	private final boolean mIsPlaylist;

	private int mIndexId = -1;
	private int mIndexMediaId = -1;
	private int mIndexTitle = -1;
	private int mIndexArtist = -1;
	private int mIndexDuration = -1;

	public SongListAdapter(Context context, boolean addShuffleRow, boolean isPlaylist) {
		super(context);
		mAddShuffleRow = addShuffleRow;
		mIsPlaylist = isPlaylist;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		View handle = v.findViewById(R.id.drag_handle);
		if (handle != null) {
			handle.setVisibility(mIsPlaylist ? View.VISIBLE : View.GONE);
		}
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		vh.id = cursor.getLong(mIndexId);

		if (vh.id == SHUFFLE_ALL && (cursor instanceof RetrievableMergeCursor)
				&& cursor.getPosition() < ((RetrievableMergeCursor) cursor).getOriginalCursors()[0].getCount()) {
			vh.line1.setText(cursor.getString(mIndexTitle));
			vh.line2.setVisibility(View.GONE);
			vh.duration.setVisibility(View.GONE);
			vh.play_indicator.setVisibility(View.GONE);
			View handle = view.findViewById(R.id.drag_handle);
			if (handle != null) {
				handle.setVisibility(View.GONE);
			}
			return;
		}

		vh.line1.setText(cursor.getString(mIndexTitle));
		String artist = cursor.getString(mIndexArtist);
		if (artist == null || artist.equals("<unknown>")) {
			artist = mContext.getString(R.string.unknown_artist_name);
		}
		vh.line2.setVisibility(View.VISIBLE);
		vh.line2.setText(artist);

		if (mIndexDuration >= 0 && !cursor.isNull(mIndexDuration)) {
			vh.duration.setText(MusicUtils.makeTimeString(mContext, cursor.getLong(mIndexDuration) / 1000));
			vh.duration.setVisibility(View.VISIBLE);
		} else {
			vh.duration.setVisibility(View.GONE);
		}

		View handle = view.findViewById(R.id.drag_handle);
		if (handle != null) {
			handle.setVisibility(mIsPlaylist ? View.VISIBLE : View.GONE);
		}

		// in a playlist the row id is the member entry; the song is MediaId
		long mediaId = (mIsPlaylist && mIndexMediaId >= 0) ? cursor.getLong(mIndexMediaId) : vh.id;
		boolean playing = MusicUtils.sService != null && mediaId == MusicUtils.getCurrentAudioId();
		vh.play_indicator.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		return swapCursor(cursor, null);
	}

	@Override
	protected Cursor swapCursor(Cursor cursor, String sortedColumn) {
		if (cursor != null) {
			mIndexId = cursor.getColumnIndex("_id");
			mIndexMediaId = cursor.getColumnIndex("MediaId");
			mIndexTitle = cursor.getColumnIndex("Title");
			mIndexArtist = cursor.getColumnIndex("ArtistName");
			mIndexDuration = cursor.getColumnIndex("Duration");

			// the shuffle row only leads a list that has songs; it has the cursor's columns, so the
			// indexes above fit it too
			if (mAddShuffleRow && cursor.getCount() > 0) {
				String[] cols = cursor.getColumnNames();
				MatrixCursor shuffleRow = new MatrixCursor(cols, 1);
				Object[] row = new Object[cols.length];
				row[mIndexId] = SHUFFLE_ALL;
				row[mIndexTitle] = mContext.getString(R.string.shuffle_all);
				shuffleRow.addRow(row);
				cursor = new RetrievableMergeCursor(new Cursor[] { shuffleRow, cursor });
			}
		}
		return super.swapCursor(cursor, sortedColumn);
	}

	/**
	 * Song list sorted by title, with the fast-scroll index over SortTitle.
	 */
	public static class IndexedAdapter extends SongListAdapter implements SectionIndexer {
		public IndexedAdapter(Context context, boolean addShuffleRow) {
			super(context, addShuffleRow, false);
		}

		@Override
		public Cursor swapCursor(Cursor cursor) {
			return swapCursor(cursor, "SortTitle");
		}
	}
}
