/*
 * Stand-in for the unserved Google User Messaging Platform SDK (com.google.android.ump): the
 * consent state. With no consent service, an update always succeeds and sets the status to
 * NOT_REQUIRED; before any update it is UNKNOWN. The system property ump.consent=obtained stands
 * for a user in a consent region who gave consent earlier: the status is then OBTAINED.
 */
package com.google.android.ump;

import android.app.Activity;

public final class ConsentInformation {

    private volatile int consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {
    }

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
        consentStatus = ConsentStatus.NOT_REQUIRED;
        onSuccess.onConsentInfoUpdateSuccess();
    }

    public int getConsentStatus() {
        if ("obtained".equals(System.getProperty("ump.consent"))) {
            return ConsentStatus.OBTAINED;
        }
        return consentStatus;
    }

    public interface ConsentStatus {
        int UNKNOWN = 0;
        int NOT_REQUIRED = 1;
        int OBTAINED = 3;
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
