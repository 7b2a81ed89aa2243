/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database): a location in the
 * database. Paths, keys and push keys work; every write or removal fails, since there is no
 * database service here.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApiNotAvailableException;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseReference extends Query {

    private static final AtomicInteger PUSH_COUNT = new AtomicInteger();

    /** Empty for the root. */
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    /** A child under a new key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(String.format(Locale.ROOT, "-%013d%06d",
                System.currentTimeMillis(), PUSH_COUNT.incrementAndGet() % 1000000));
    }

    /** Null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value, CompletionListener listener) {
        failLater(listener);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        failLater(listener);
    }

    public Task<Void> removeValue() {
        return Tasks.forException(new FirebaseApiNotAvailableException(FirebaseDatabase.NOT_AVAILABLE));
    }

    public void removeValue(CompletionListener listener) {
        failLater(listener);
    }

    public OnDisconnect onDisconnect() {
        return new OnDisconnect();
    }

    private void failLater(CompletionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() ->
                    listener.onComplete(new DatabaseError(FirebaseDatabase.NOT_AVAILABLE), this));
        }
    }

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }
}
