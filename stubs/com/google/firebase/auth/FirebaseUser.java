/*
 * Stand-in for the unserved Firebase Authentication SDK (firebase-auth): the signed-in user.
 * FirebaseAuth here never signs anyone in, so no instance is ever made.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract String getEmail();

    public abstract String getDisplayName();

    public abstract boolean isEmailVerified();

    public abstract Task<Void> sendEmailVerification();
}
