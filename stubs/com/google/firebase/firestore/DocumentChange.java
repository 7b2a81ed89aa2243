/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): one change in a
 * query result. There is no Firestore service here, so none is ever produced.
 */
package com.google.firebase.firestore;

public abstract class DocumentChange {

    public enum Type {
        ADDED,
        MODIFIED,
        REMOVED
    }

    public abstract DocumentSnapshot getDocument();

    public abstract Type getType();
}
