/*
 * Signs the user in with Google through Credential Manager, exchanges the Google ID token for a
 * Firebase Auth session, then loads or creates the user's Realtime Database record. Control flows
 * from onCreate to handleCredential, then onSignInComplete, then userListener. onSignInComplete
 * stores currentUser and userRef, which the listener reads, so it must run first. Success finishes
 * with RESULT_OK after importing stored accounts; a user cancel finishes with RESULT_CANCELED; the
 * other handled failures go through showSignInError, whose dialog closes the activity on OK. In
 * classic player mode the database step is skipped.
 */
package com.valreVel.cloudPlayer;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialCancellationException;
import androidx.credentials.exceptions.GetCredentialException;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.models.Account;
import com.valreVel.models.User;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class GoogleSignInActivity extends BaseActivity {
    public FirebaseUser currentUser = null;
    public DatabaseReference userRef = null;
    public View progressView = null;
    /**
     * When the error dialog's OK is pressed, it closes the sign-in activity if the fragment is
     * still attached to it.
     */
    public static class SignInErrorDialogFragment extends DTAlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            GoogleSignInActivity signInActivity = (GoogleSignInActivity) getActivity();
            if (signInActivity != null) {
                signInActivity.finish();
            }
        }
    }
    /**
     * This shared single-value listener reads users/<uid>. A missing record is created from the
     * Firebase user's email and display name, then re-read through the write's reference with this
     * same listener, so the second pass sees data and takes the success branch.
     */
    public final ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onCancelled(@NonNull final DatabaseError error) {
            Log.e("GoogleSignInActivity", "error getting user", error.toException());
            GoogleSignInActivity.this.showSignInError();
        }
        @Override
        public void onDataChange(@NonNull final DataSnapshot dataSnapshot) {
            User user = dataSnapshot.getValue(User.class);
            if (user == null) {
                // we're a new user!
                final User newUser = new User(GoogleSignInActivity.this.currentUser.getEmail(), GoogleSignInActivity.this.currentUser.getDisplayName());
                // ref in the completion callback points at users/<uid>, so the follow-up read
                // targets the record just written.
                GoogleSignInActivity.this.userRef.child("users").child(GoogleSignInActivity.this.currentUser.getUid()).setValue(newUser.toMap(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(@Nullable final DatabaseError error, @NonNull final DatabaseReference ref) {
                        if (error == null) {
                            ref.addListenerForSingleValueEvent(GoogleSignInActivity.this.userListener);
                        } else {
                            Log.e("GoogleSignInActivity", "error creating user", error.toException());
                            GoogleSignInActivity.this.showSignInError();
                        }
                    }
                });
            } else {
                // Premium status is refreshed, and accounts stored under the user's accounts child
                // are copied to local settings before RESULT_OK is reported.
                final Context ctx = GoogleSignInActivity.this.getApplicationContext();
                PremiumUtils.refreshPremiumStatus(ctx);
                GoogleSignInActivity.this.progressView.setVisibility(View.GONE);
                importAccountsFromSnapshot(GoogleSignInActivity.this.getApplicationContext(), dataSnapshot);
                GoogleSignInActivity.this.setResult(RESULT_OK);
                GoogleSignInActivity.this.finish();
            }
        }
    };

    @Override
    public int getLayoutResId() {
        return R.layout.trial_google;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        progressView = findViewById(android.R.id.progress);
        GetSignInWithGoogleOption googleIdOption = new GetSignInWithGoogleOption.Builder("YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com").build();
        GetCredentialRequest credentialRequest = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build();
        CredentialManager credentialManager = CredentialManager.create(this.getApplicationContext());
        CancellationSignal signal = new CancellationSignal();
        credentialManager.getCredentialAsync(this, credentialRequest, signal, ExecutorsKt.getMainExecutor(), new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onError(GetCredentialException e) {
                Log.e("GoogleSignInActivity", "credential error", e);
                // A user cancel finishes quietly with hidden progress and RESULT_CANCELED; any
                // other credential error shows the error dialog.
                if (e instanceof GetCredentialCancellationException) {
                    progressView.setVisibility(View.GONE);
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    showSignInError();
                }
            }

            @Override
            public void onResult(GetCredentialResponse response) {
                handleCredential(response);
            }
        });
    }
    public final void handleCredential(GetCredentialResponse response) {
        Credential credential = response.getCredential();
        // Only a custom credential of the Google ID token type is accepted; anything else is
        // logged and reported as a sign-in error.
        if (credential instanceof CustomCredential && GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
            GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
            final Context ctx = getApplicationContext();
            String idToken = googleIdTokenCredential.getIdToken();
            String email = googleIdTokenCredential.getId();
            String name = googleIdTokenCredential.getDisplayName();
            // Email and display name from the token are saved locally only when non-empty, so
            // empty values leave stored ones untouched.
            if (!TextUtils.isEmpty(email)) {
                SettingsUtils.setUserEmail(ctx, email);
            }
            if (!TextUtils.isEmpty(name)) {
                SettingsUtils.setUserName(ctx, name);
            }
            // The Firebase credential is built from the ID token alone, with no access token; the
            // sign-in result arrives in onSignInComplete.
            AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(idToken, null);
            FirebaseAuth.getInstance().signInWithCredential(firebaseCredential).addOnCompleteListener(task -> onSignInComplete(ctx, task));
        } else {
            // Catch any unrecognized credential type here.
            Log.e("GoogleSignInActivity", "unexpected credential type: " + credential.getType());
            showSignInError();
        }
    }
    public final void onSignInComplete(final Context ctx, final Task<AuthResult> task) {
        boolean success = task.isSuccessful();
        if (!success) {
            Log.e("GoogleSignInActivity", "signInWithCredential error", task.getException());
            showSignInError();
            return;
        }
        // currentUser must be set here before the database listener runs, because the listener
        // reads its uid, email and display name.
        AuthResult authResult = task.getResult();
        this.currentUser = authResult.getUser();
        if (this.currentUser == null) {
            Log.e("GoogleSignInActivity", "signInWithCredential null user");
            showSignInError();
            return;
        }
        App.logEvent(ctx, "login");
        // Outside classic player mode, the user record is read once at users/<uid>; userRef holds
        // the database root so the listener can write a new record under users.
        if (!App.isClassicPlayer) {
            // grab user info
            this.userRef = FirebaseDatabase.getInstance().getReference();
            this.userRef.child("users").child(this.currentUser.getUid()).addListenerForSingleValueEvent(this.userListener);
        } else {
            this.setResult(RESULT_OK);
            this.finish();
        }
    }
    /**
     * Result code 2 is set before the dialog so it stays in place even if the dialog cannot be
     * shown.
     */
    public final void showSignInError() {
        this.progressView.setVisibility(View.GONE);
        setResult(2);
        final DTAlertDialogFragment dialog = new SignInErrorDialogFragment();
        dialog.setTitleId(R.string.signin_error_title)
              .setMessageId(R.string.signin_error_message)
              .setPositiveTextId(R.string.ok);
        // show throws IllegalStateException once the activity's state has been saved; the error is
        // only logged, leaving the activity open with progress hidden and no dialog.
        try {
            dialog.show(getSupportFragmentManager(), "SignInErrorDialog");
        } catch (IllegalStateException e) {
            Log.e("GoogleSignInActivity", "error showing dialog", e);
        }
    }

    /**
     * Each child under accounts that maps to an Account is stored through SettingsUtils, and
     * children that map to null are skipped. The method is static, so it takes the context and the
     * snapshot explicitly.
     */
    public static void importAccountsFromSnapshot(Context ctx, DataSnapshot dataSnapshot) {
        DataSnapshot accountsSnapshot = dataSnapshot.child("accounts");
        if (accountsSnapshot != null) {
            for (DataSnapshot item : accountsSnapshot.getChildren()) {
                Account account = item.getValue(Account.class);
                if (account == null) {
                    continue;
                }
                SettingsUtils.storeAccount(ctx, account);
            }
        }
    }
}
