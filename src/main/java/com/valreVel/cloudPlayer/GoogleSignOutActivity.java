/*
 * Runs sign-out in two asynchronous steps: clearing the Credential Manager state, then signing out
 * of Firebase Auth if a user is still signed in. The auth listener is registered in onCreate only
 * when a user was signed in at start, and onDestroy removes it.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;
import android.view.View;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.exceptions.ClearCredentialException;

import com.valreVel.androidPlayer.R;
import com.google.firebase.auth.FirebaseAuth;

/**
 * Clears the Credential Manager state, then finishes with RESULT_OK, or with 2 if clearing fails.
 * When firebaseAuth.getCurrentUser() is non-null, finishing waits for onAuthStateChanged to see f() return
 * null.
 */
public class GoogleSignOutActivity extends BaseActivity {
    public FirebaseAuth firebaseAuth = null;
    public FirebaseAuth.AuthStateListener authListener = null;
    public View progressView = null;

    @Override
    public int getLayoutResId() {
        return R.layout.trial_google;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = findViewById(android.R.id.progress);
        firebaseAuth = FirebaseAuth.getInstance();
        // Registering before the clear request puts the listener in place before the later signOut
        // changes the auth state.
        if (firebaseAuth.getCurrentUser() != null) {
            authListener = auth1 -> onAuthStateChanged(auth1);
            firebaseAuth.addAuthStateListener(authListener);
        }
        CredentialManager credentialManager = CredentialManager.create(this.getApplicationContext());
        credentialManager.clearCredentialStateAsync(new ClearCredentialStateRequest(), null, ExecutorsKt.getMainExecutor(), new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onError(ClearCredentialException e) {
                finishSignOut(false);
            }

            @Override
            public void onResult(Void unused) {
                // With a user signed in, finishing is left to onAuthStateChanged after signOut;
                // otherwise there is nothing to wait for.
                if (firebaseAuth.getCurrentUser() != null) {
                    firebaseAuth.signOut();
                } else {
                    finishSignOut(true);
                }
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // authListener is null when no user was signed in at start, because nothing was registered
        // then.
        if (authListener != null) {
            firebaseAuth.removeAuthStateListener(authListener);
        }
    }
    public final void finishSignOut(boolean successful) {
        this.progressView.setVisibility(View.GONE);
        this.setResult(successful ? RESULT_OK : 2);
        this.finish();
    }
    public final void onAuthStateChanged(FirebaseAuth firebaseAuth1) {
        if (firebaseAuth1.getCurrentUser() == null) {
            finishSignOut(true);
        }
    }
}
