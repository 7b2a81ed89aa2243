/*
 * Stand-in for the unserved Firebase Cloud Storage SDK (firebase-storage): a file path in the
 * bucket. With no storage service, getFile and putFile complete their Tasks with a failure and
 * touch no local file.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApiNotAvailableException;

import java.io.File;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path + "/" + pathString);
    }

    public Task<Void> getFile(File destinationFile) {
        return notAvailable();
    }

    public Task<Void> putFile(Uri uri) {
        return notAvailable();
    }

    private Task<Void> notAvailable() {
        return Tasks.forException(new FirebaseApiNotAvailableException(
                "Firebase Storage is not available: " + path));
    }
}
