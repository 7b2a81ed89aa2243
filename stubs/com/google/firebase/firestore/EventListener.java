/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): the snapshot
 * listener that the project's listeners implement.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {

    void onEvent(T value, FirebaseFirestoreException error);
}
