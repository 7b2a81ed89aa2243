/*
 * Stand-in for the unserved Firebase Cloud Firestore SDK (firebase-firestore): a document path.
 * Reads, writes and deletes fail, since there is no Firestore service here.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public CollectionReference getParent() {
        return new CollectionReference(path.substring(0, path.lastIndexOf('/')));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.notAvailable();
    }

    public Task<Void> set(Object data) {
        return FirebaseFirestore.notAvailable();
    }

    public Task<Void> set(Object data, SetOptions options) {
        return FirebaseFirestore.notAvailable();
    }

    public Task<Void> delete() {
        return FirebaseFirestore.notAvailable();
    }
}
