/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): the handle that
 * removes a snapshot listener.
 */
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
