package com.valreVel.androidPlayer;

import android.content.Context;

import com.valreVel.util.PreferenceHelper;

/**
 * Keeps the push registration id that GCM gave this device.
 */
class GcmRegistrationTask {
	private final Context context;
	private final String registrationId;

	GcmRegistrationTask(Context context, String registrationId) {
		this.context = context.getApplicationContext();
		this.registrationId = registrationId;
	}

	void register() {
		PreferenceHelper.putString(context, "GcmRegistrationId", registrationId);
	}
}
