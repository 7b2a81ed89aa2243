/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database): a query. With no
 * database service, each listener added is cancelled once, on the main thread, with a
 * DatabaseError, unless it is removed first.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class Query {

    private static final Set<Object> LISTENERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    Query() {
    }

    public Query orderByChild(String path) {
        return new Query();
    }

    public Query equalTo(String value) {
        return new Query();
    }

    public Query equalTo(double value) {
        return new Query();
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        cancelLater(listener, () -> listener.onCancelled(new DatabaseError(FirebaseDatabase.NOT_AVAILABLE)));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        cancelLater(listener, () -> listener.onCancelled(new DatabaseError(FirebaseDatabase.NOT_AVAILABLE)));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        cancelLater(listener, () -> listener.onCancelled(new DatabaseError(FirebaseDatabase.NOT_AVAILABLE)));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        LISTENERS.remove(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        LISTENERS.remove(listener);
    }

    private static void cancelLater(Object listener, Runnable onCancelled) {
        LISTENERS.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (LISTENERS.remove(listener)) {
                onCancelled.run();
            }
        });
    }
}
