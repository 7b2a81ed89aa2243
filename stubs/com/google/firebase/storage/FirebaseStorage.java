/*
 * Stand-in for the unserved Firebase Cloud Storage SDK (firebase-storage). There is no storage
 * service here: references can be built, but every upload and download fails (see
 * StorageReference).
 */
package com.google.firebase.storage;

public final class FirebaseStorage {

    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(location);
    }
}
