package com.valreVel.androidPlayer;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * MergeCursor that hands back the cursors it was made of, so a list position can be mapped into
 * one of them.
 */
public class RetrievableMergeCursor extends MergeCursor {
	private final Cursor[] mCursors;

	public RetrievableMergeCursor(Cursor[] cursors) {
		super(cursors);
		mCursors = cursors;
	}

	public Cursor[] getOriginalCursors() {
		return mCursors;
	}
}
