/*
 * Lists podcasts either for one directory category or for a search query. Which mode applies is
 * fixed by the launching Intent's SearchQuery or CategoryId extra. Both values are read lazily and
 * cached in public fields, and onCreate builds the list fragment from whichever mode applies.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.NGPodcastProviderUtil;

public class PodcastDirectoryActivity extends PodcastBaseActivity implements SearchView.OnQueryTextListener {
	public NGPodcastProviderUtil.PodcastCategory category = null;
	public String searchQuery = null;

	@Override
	public boolean allowsMiniPlayer() {
		// In search mode this call also finishes the activity.
		if (getSearchQuery() != null) {
			finish();
			return false;
		}
		return true;
	}

	public final NGPodcastProviderUtil.PodcastCategory getCategory() {
		// Throws if the CategoryId extra is missing or matches no known category; once found, the
		// category is cached.
		if (category == null) {
			int categoryId = getIntent().getIntExtra("CategoryId", -1);
			if (categoryId == -1)
				throw new IllegalStateException("invalid category");
			for (NGPodcastProviderUtil.PodcastCategory cat : NGPodcastProviderUtil.getCategories()) {
				if (cat.id == categoryId) {
					category = cat;
					break;
				}
			}
			if (category == null)
				throw new IllegalStateException("null category");
		}
		return category;
	}

	public final String getSearchQuery() {
		// When the extra is absent the field stays null and the Intent is read again on each call.
		if (searchQuery == null)
			searchQuery = getIntent().getStringExtra("SearchQuery");
		return searchQuery;
	}

	@Override
	public boolean applySearchQuery(String query) {
		boolean updated = super.applySearchQuery(query);
		// A null query is stored as "", so the screen stays in search mode afterwards and
		// getTitleResId returns 0.
		searchQuery = query != null ? query : "";
		setTitle(query);
		return updated;
	}

	@Override
	public int getTitleResId() {
		if (getSearchQuery() == null)
			return getCategory().titleResId;
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String searchQuery = getSearchQuery();
		if (searchQuery != null) {
			toolbar.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Medium);
			setTitle(searchQuery);
		}
		// On recreation the fragment manager restores the existing fragment, so it is added only
		// on first creation.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			PodcastListFragment fragment = new PodcastListFragment();
			if (searchQuery != null) {
				fragment.setFilter(this.searchQuery);
			} else {
				fragment.setCategoryId(getCategory().id);
			}
			ft.add(R.id.main_container, fragment, "DirectoryFragment");
			ft.commit();
		}
	}
}
