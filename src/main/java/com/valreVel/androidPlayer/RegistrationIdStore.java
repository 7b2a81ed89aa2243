package com.valreVel.androidPlayer;

import android.content.Context;

import com.valreVel.util.PreferenceHelper;

/**
 * The push registration id GCM gave, kept where GcmRegistrationTask keeps it.
 */
class RegistrationIdStore {
    static void setRegistrationId(Context context, String registrationId) {
        PreferenceHelper.putString(context, "GcmRegistrationId", registrationId);
    }
}
