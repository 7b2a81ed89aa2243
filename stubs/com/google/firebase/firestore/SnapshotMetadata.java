/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): metadata of a
 * query result. There is no Firestore service here, so none is ever produced.
 */
package com.google.firebase.firestore;

public abstract class SnapshotMetadata {

    public abstract boolean hasPendingWrites();
}
