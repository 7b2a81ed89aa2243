package com.valreVel.util;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;

/**
 * An IntentService that may put itself in the foreground with its notification while it works
 * (startForeground), and leave it again with stopForegroundCompat, which also takes the
 * notification away.
 */
public abstract class ForegroundIntentService extends IntentService {

	public ForegroundIntentService(String name) {
		super(name);
	}

	/**
	 * Leaves the foreground and removes the notification shown under the given id.
	 */
	protected void stopForegroundCompat(int id) {
		stopForeground(true);
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.cancel(id);
	}
}
