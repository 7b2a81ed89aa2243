/*
 * Stand-in for the unserved Firebase Realtime Database SDK (firebase-database): writes the server
 * would make when this client disconnects. With no database service, they fail.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApiNotAvailableException;

public class OnDisconnect {

    OnDisconnect() {
    }

    public Task<Void> removeValue() {
        return Tasks.forException(new FirebaseApiNotAvailableException(FirebaseDatabase.NOT_AVAILABLE));
    }
}
