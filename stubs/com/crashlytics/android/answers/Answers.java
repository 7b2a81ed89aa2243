/*
 * Stand-in for the unserved Crashlytics Answers SDK (Fabric). Analytics is not rebuilt: a logged
 * purchase is only written to the log.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d("Answers", "purchase " + event);
    }
}
