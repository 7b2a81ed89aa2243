/*
 * Stand-in for the unserved Google User Messaging Platform SDK (com.google.android.ump). There is
 * no consent service here: consent is reported as not required (see ConsentInformation), so the
 * consent form is never needed and the privacy options form is not available.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {

    private static final ConsentInformation CONSENT_INFORMATION = new ConsentInformation();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return CONSENT_INFORMATION;
    }

    /** Consent is not required here, so no form is shown and the listener hears no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(new FormError(FormError.INTERNAL_ERROR,
                "The privacy options form is not available"));
    }
}
