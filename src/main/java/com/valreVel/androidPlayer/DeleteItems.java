package com.valreVel.androidPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks before deleting songs or videos. Extras: "description" (the question shown) and "items"
 * (the media ids). Delete removes them through MusicUtils.deleteTracks and answers RESULT_OK;
 * cancel answers RESULT_CANCELED.
 */
public class DeleteItems extends Activity {
	private long[] mItemList = null;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setResult(RESULT_CANCELED);

		Bundle b = getIntent().getExtras();
		String description = b != null ? b.getString("description") : null;
		mItemList = b != null ? b.getLongArray("items") : null;
		if (mItemList == null || mItemList.length == 0) {
			finish();
			return;
		}

		new AlertDialog.Builder(this)
			.setMessage(description)
			.setPositiveButton(R.string.menu_delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MusicUtils.deleteTracks(DeleteItems.this, mItemList);
					setResult(RESULT_OK);
					finish();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			})
			.show();
	}
}
