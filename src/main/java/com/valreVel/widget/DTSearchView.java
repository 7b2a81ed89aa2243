package com.valreVel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SearchView;

/**
 * The search field that a DTBreadcrumb hosts as its child.
 */
public class DTSearchView extends SearchView {

	public DTSearchView(Context context) {
		super(context);
	}

	public DTSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnQueryTextListener(QueryTextListener listener) {
		super.setOnQueryTextListener(listener);
	}

	public void setOnCloseListener(QueryCloseListener listener) {
		super.setOnCloseListener(listener);
	}
}
