package com.valreVel.widget;

import android.widget.SearchView;

/**
 * Query text of a DTBreadcrumb's search field.
 */
public interface QueryTextListener extends SearchView.OnQueryTextListener {
}
