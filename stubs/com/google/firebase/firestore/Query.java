/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): a query. get()
 * fails, and a snapshot listener is told once, on the main thread, that Firestore is not available.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

public class Query {

    Query() {
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query();
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.notAvailable();
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable notice = () -> listener.onEvent(null,
                new FirebaseFirestoreException(FirebaseFirestore.NOT_AVAILABLE));
        handler.post(notice);
        return () -> handler.removeCallbacks(notice);
    }
}
