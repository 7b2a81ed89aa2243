/*
 * Cursor adapter base for the list screens that passes empty column mappings, so
 * SimpleCursorAdapter binds no fields itself, and that caches each row's child views once in a
 * ViewHolder tag. Subclasses that implement SectionIndexer get an AlphabetIndexer over a sorted
 * column for fast scrolling, kept in step with the data through swapCursor(Cursor, String). Text
 * typed into the list's filter is reported through OnTextFilter before the default query runs.
 */
package com.valreVel.androidPlayer;

import android.content.Context;
import android.database.Cursor;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

public abstract class BaseListAdapter extends SimpleCursorAdapter {
	protected AlphabetIndexer mIndexer = null;
	protected Context mContext = null;
    private OnTextFilter mOnTextFilter = null;

	private static String TAG = "BaseListAdapter";

	/**
	 * Cached child lookups for one row; a field is null when the row layout lacks that id.
	 */
	protected class ViewHolder {
		TextView line1;
		TextView line2;
		TextView duration;
		ImageView icon;
		ImageView play_indicator;
		long id;
	}
	
	public interface OnTextFilter {
		public void onFilter(String text);
	}

	public BaseListAdapter(Context context) {
		// No initial cursor and flags 0; data arrives later through swapCursor.
		super(context, R.layout.list_item, null, new String[] {}, new int[] {}, 0);
		mContext = context;
	}

    public BaseListAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId, null, new String[] {}, new int[] {}, 0);
		mContext = context;
	}

    public void setOnTextFilter(OnTextFilter onTextFilter) {
    	mOnTextFilter = onTextFilter;
  }

    @Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = super.newView(context, cursor, parent);

		ViewHolder vh = new ViewHolder();
		vh.line1 = (TextView)v.findViewById(R.id.line1);
		vh.line2 = (TextView)v.findViewById(R.id.line2);
		vh.duration = (TextView)v.findViewById(R.id.duration);
		vh.play_indicator = (ImageView)v.findViewById(R.id.play_indicator);
		vh.icon = (ImageView)v.findViewById(R.id.icon);
		v.setTag(vh);

		return v;
	}
  
	protected Cursor swapCursor(Cursor c, String sortedColumn) {
		// The indexer is built only when the subclass implements SectionIndexer and a sort column
		// is given; getSections and the two position methods below answer from it.
		if ((c != null) && (sortedColumn != null) && (this instanceof SectionIndexer)) {
			if (mIndexer == null) {
				final int indexSortColumn = c.getColumnIndex(sortedColumn);
				final String alphabet = mContext.getString(R.string.fast_scroll_alphabet);
				mIndexer = new AlphabetIndexer(c, indexSortColumn, alphabet);
			} else {
				// An existing indexer keeps its column and alphabet and is just pointed at the new
				// cursor.
				mIndexer.setCursor(c);
			}
		}
		// A null cursor drops the indexer, so the section methods fall back to no sections and
		// position 0.
		if ((c == null) && (mIndexer != null)) {
			mIndexer.setCursor(null);
			mIndexer = null;
		}

		return super.swapCursor(c);
	}

	public Object[] getSections() {
		return (mIndexer != null) ? mIndexer.getSections() : new String[] {};
	}

	public int getPositionForSection(int section) {
		if (mIndexer == null) {
			return 0;
		}

		try {
			return mIndexer.getPositionForSection(section);
		} catch (Exception e) {
			Log.e(TAG, "Exception getting position: ", e);
		}

		return 0;
	}

	public int getSectionForPosition(int position) {
		if (mIndexer == null) {
			return 0;
		}

		try {
			return mIndexer.getSectionForPosition(position);
		} catch (Exception e) {
			Log.e(TAG, "Exception getting section: ", e);
		}

		return 0;
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		if (mOnTextFilter != null) {
			String filter = null;
			// An empty constraint is reported as null, so "" and null count as the same filter.
			if ((constraint != null) && (constraint.length() > 0)) {
				filter = constraint.toString();
			}

			mOnTextFilter.onFilter(filter);	
		}

		// Runs on a background thread; without a FilterQueryProvider, CursorAdapter returns the
		// current cursor unchanged.
		return super.runQueryOnBackgroundThread(constraint);
	} 
}
