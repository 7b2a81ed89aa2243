package com.valreVel.androidPlayer.magicradio;

import android.app.Activity;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.valreVel.providers.magicradio.shared.StationUris;

/**
 * The Magic Radio screen: the user's stations by name, in the order they were made; the list follows
 * the station provider's changes.
 */
public class MRActivity extends Activity {
	private SimpleCursorAdapter adapter;

	private final ContentObserver stationsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
		@Override
		public void onChange(boolean selfChange) {
			adapter.changeCursor(MagicRadioLibrary.queryStations(MRActivity.this));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,
				new String[] { "Name" }, new int[] { android.R.id.text1 }, 0);
		list.setAdapter(adapter);
		setContentView(list);
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.changeCursor(MagicRadioLibrary.queryStations(this));
		getContentResolver().registerContentObserver(StationUris.getContentUri(), true, stationsObserver);
	}

	@Override
	protected void onPause() {
		getContentResolver().unregisterContentObserver(stationsObserver);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		adapter.changeCursor(null);
		super.onDestroy();
	}
}
