package com.valreVel.androidPlayer.magicradio;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ListView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.valreVel.androidPlayer.R;
import com.valreVel.providers.magicradio.shared.StationUris;

/**
 * The Magic Radio stations, newest first: each row shows the station's name and the artist of its
 * seed. The list follows the station provider, so a station made while the screen is open shows up.
 */
public class MRActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	private SimpleCursorAdapter mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.magic_radio_title);

		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		mAdapter = new SimpleCursorAdapter(this, R.layout.list_item, null,
				new String[] { "Name", "ArtistName" }, new int[] { R.id.line1, R.id.line2 }, 0);
		list.setAdapter(mAdapter);
		setContentView(list);

		LoaderManager.getInstance(this).initLoader(0, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, StationUris.CONTENT_URI,
				new String[] { "_id", "Name", "ArtistName" }, null, null, "DateCreated DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}
}
