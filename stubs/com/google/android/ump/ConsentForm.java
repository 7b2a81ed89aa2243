/*
 * Stand-in for the unserved Google User Messaging Platform SDK (com.google.android.ump): holds the
 * listener told when a consent form closes. No form is ever shown here.
 */
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
