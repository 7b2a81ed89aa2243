package com.valreVel.widget;

import android.widget.SearchView;

/**
 * Closing of a DTBreadcrumb's search field.
 */
public interface QueryCloseListener extends SearchView.OnCloseListener {
}
