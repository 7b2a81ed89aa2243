/*
 * Adapts a database Cursor to a RecyclerView, with each row's "_id" column used as its stable item
 * id. swapCursor installs a cursor, registers an observer on it and records the id column, and
 * that observer keeps dataValid in step with the cursor's change and invalidate events. Counting,
 * ids and binding all read the shared cursor only while dataValid is true, moving it to the
 * requested position first. Subclasses bind rows through bindItemFlags and can react to detach and
 * recycle through the two hook methods.
 */
package com.valreVel.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings("UnusedDeclaration")
public abstract class CursorRecyclerViewAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {
	public Cursor cursor = null;
	public boolean dataValid = false;
	public Context context = null;
	public int rowIdColumn = -1;

	/**
	 * Called after the cursor has been moved to the holder's position, so overrides read the
	 * current row.
	 */
	public void bindCursorToViewHolder (T holder, Cursor cursor) {
		bindItemFlags (holder, cursor);
	}

	public void bindItemFlags (T holder, Cursor cursor) {
	}

	public void onHolderDetached (T holder) {
	}

	public void onHolderRecycled (T holder) {
	}

	@Override
	public void onViewDetachedFromWindow (T holder) {
		super.onViewDetachedFromWindow (holder);
		onHolderDetached (holder);
	}

	@Override
	public void onViewRecycled (T holder) {
		super.onViewRecycled (holder);
		onHolderRecycled (holder);
	}

	public static interface OnItemClickListener {
	}

	/**
	 * Registered on each cursor that swapCursor installs and unregistered when that cursor is
	 * replaced.
	 */
	public final DataSetObserver dataSetObserver = new MyDataSetObserver ();

	public class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged () {
			dataValid = true;
			notifyDataSetChanged ();
		}

		@Override
		public void onInvalidated () {
			dataValid = false;
			notifyDataSetInvalidated ();
		}
	}

	/**
	 * Separate from RecyclerView's own observers; notifyDataSetInvalidated signals registrants
	 * here before refreshing the list.
	 */
	public final DataSetObservable dataSetObservable = new DataSetObservable ();

	public CursorRecyclerViewAdapter (Context context) {
		this.context = context;
		// Stable ids depend on getItemId returning each row's "_id" value.
		setHasStableIds (true);
	}

	@Override
	public int getItemCount () {
		// Reports zero rows while there is no valid cursor, so RecyclerView never asks to bind a
		// missing row.
		return dataValid && null != cursor ? cursor.getCount () : 0;
	}

	@Override
	public long getItemId (int position) {
		if (!dataValid) {
			throw new IllegalStateException ("no cursor");
		}
		if (!cursor.moveToPosition (position)) {
			throw new IllegalStateException ("failed to move cursor to position " + position);
		}
		// rowIdColumn was set by swapCursor, so ids come from the "_id" column.
		return cursor.getLong (rowIdColumn);
	}

	@Override
	public void onBindViewHolder (T holder, int position) {
		if (!dataValid) {
			throw new IllegalStateException ("no cursor");
		}
		if (!cursor.moveToPosition (position)) {
			throw new IllegalStateException ("failed to move cursor to position " + position);
		}

		bindCursorToViewHolder (holder, cursor);
	}

	public Cursor getCursor () {
		return cursor;
	}

	public boolean isDataValid () {
		return dataValid;
	}

	public void refreshItems () {
		notifyItemRangeChanged (0, getItemCount ());
	}

	/**
	 * Returns null rather than an empty array when there are no items; with three rows it returns
	 * the three "_id" values in cursor order.
	 */
	public long[] getItemIds () {
		int count = getItemCount ();
		if (0 == count)
			return null;
		long[] ids = new long[count];
		for (int i = 0; i < count; ++i) {
			ids[i] = getItemId (i);
		}
		return ids;
	}

	public Cursor swapCursor (Cursor newCursor) {
		// Swapping in the same cursor does nothing and returns null, not the current cursor.
		if (newCursor == cursor) {
			return null;
		}
		Cursor oldCursor = cursor;
		if (null != oldCursor) {
			oldCursor.unregisterDataSetObserver (dataSetObserver);
		}
		cursor = newCursor;
		if (null != cursor) {
			cursor.registerDataSetObserver (dataSetObserver);
			// Throws if the new cursor has no "_id" column, after it has already been stored and
			// had the observer registered.
			rowIdColumn = cursor.getColumnIndexOrThrow ("_id");
			dataValid = true;
			// notify the observers about the new cursor
			notifyDataSetChanged ();
		} else {
			rowIdColumn = -1;
			dataValid = false;
			// notify the observers about the lack of a data set
			notifyDataSetInvalidated ();
		}
		// The old cursor is returned unclosed; closing it is up to the caller.
		return oldCursor;
	}

	public void notifyDataSetInvalidated () {
		dataSetObservable.notifyInvalidated ();
		notifyDataSetChanged ();
	}
}
