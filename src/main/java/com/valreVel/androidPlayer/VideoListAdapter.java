package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

/**
 * Video rows: title and duration (the Duration column is in milliseconds), indexed by SortTitle
 * for fast scrolling.
 */
public class VideoListAdapter extends BaseListAdapter implements SectionIndexer {
	private int mIndexId = -1;
	private int mIndexTitle = -1;
	private int mIndexDuration = -1;

	public VideoListAdapter(Context context) {
		super(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);
		ViewHolder vh = (ViewHolder) v.getTag();
		vh.play_indicator.setVisibility(View.GONE);
		vh.line2.setVisibility(View.GONE);
		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ViewHolder vh = (ViewHolder) view.getTag();
		vh.id = cursor.getLong(mIndexId);
		vh.line1.setText(cursor.getString(mIndexTitle));
		if (mIndexDuration >= 0 && !cursor.isNull(mIndexDuration)) {
			vh.duration.setText(MusicUtils.makeTimeString(mContext, cursor.getLong(mIndexDuration) / 1000));
			vh.duration.setVisibility(View.VISIBLE);
		} else {
			vh.duration.setVisibility(View.GONE);
		}
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {
		if (cursor != null) {
			mIndexId = cursor.getColumnIndex("_id");
			mIndexTitle = cursor.getColumnIndex("Title");
			mIndexDuration = cursor.getColumnIndex("Duration");
		}
		return super.swapCursor(cursor, "SortTitle");
	}
}
