package com.valreVel.helpers;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Asks the system backup service to back up the podcast and radio data after it changed.
 */
public class PodcastHelper {

	private final BackupManager backupManager;

	public PodcastHelper(Context context) {
		backupManager = new BackupManager(context);
	}

	public static boolean isAvailable() {
		return true;
	}

	public static boolean isBackupSupported() {
		return true;
	}

	public void requestBackup() {
		backupManager.dataChanged();
	}

}
