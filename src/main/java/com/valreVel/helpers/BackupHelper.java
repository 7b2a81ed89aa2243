package com.valreVel.helpers;

import android.content.Context;

import java.io.File;

public class BackupHelper {

	/**
	 * Where database backups are written: "backup.db" in the app's backup folder, or null when the
	 * folder cannot be made.
	 */
	public static String getBackupPath(Context context) {
		File dir = new File(context.getFilesDir(), "backup");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return null;
		}
		return new File(dir, "backup.db").getPath();
	}

}
