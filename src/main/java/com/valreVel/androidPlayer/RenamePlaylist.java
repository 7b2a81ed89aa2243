package com.valreVel.androidPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.valreVel.providers.media.shared.DtMediaStore;

/**
 * Renames the playlist whose id is in the "rename" extra. The field starts with its current name;
 * save writes a non-empty new name and answers RESULT_OK.
 */
public class RenamePlaylist extends Activity {
	private long mRenameId = -1;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setResult(RESULT_CANCELED);

		mRenameId = getIntent().getLongExtra("rename", -1);
		final Uri uri = ContentUris.withAppendedId(DtMediaStore.MediaCollections.CONTENT_URI, mRenameId);
		String name = null;
		Cursor c = mRenameId >= 0 ? getContentResolver().query(uri, new String[] { "Name" }, null, null, null) : null;
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					name = c.getString(0);
				}
			} finally {
				c.close();
			}
		}
		if (name == null) {
			finish();
			return;
		}

		View view = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
		final EditText edit = (EditText) view.findViewById(R.id.edittext);
		edit.setText(name);
		edit.setSelection(name.length());

		new AlertDialog.Builder(this)
			.setTitle(R.string.menu_rename)
			.setView(view)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newName = edit.getText().toString().trim();
					if (newName.length() > 0) {
						ContentValues values = new ContentValues(1);
						values.put("Name", newName);
						getContentResolver().update(uri, values, null, null);
						setResult(RESULT_OK);
					}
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
