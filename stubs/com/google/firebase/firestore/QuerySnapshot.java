/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): a query's result.
 * There is no Firestore service here, so no snapshot is ever produced.
 */
package com.google.firebase.firestore;

import java.util.List;

public abstract class QuerySnapshot implements Iterable<DocumentSnapshot> {

    public abstract List<DocumentSnapshot> getDocuments();

    public abstract List<DocumentChange> getDocumentChanges();

    public abstract SnapshotMetadata getMetadata();

    public abstract int size();

    public abstract boolean isEmpty();
}
