package com.taltanex.sportler;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.logoutput.Log;

/**
 * Signs in with a Google account, then into Firebase with that account's credential. It has no
 * view of its own. It finishes with RESULT_OK and an intent once Firebase holds the user, or with
 * RESULT_CANCELED when the user cancels or either step fails.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity still waits for the sign-in screen it started, so the screen is
        // started only on the first creation.
        if (savedInstanceState == null) {
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build();
            GoogleSignInClient signInClient = GoogleSignIn.getClient(this, signInOptions);
            startActivityForResult(signInClient.getSignInIntent(), REQUEST_CODE_GOOGLE_SIGN_IN);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            // A cancelled or failed Google sign-in comes back as a failed task.
            GoogleSignIn.getSignedInAccountFromIntent(data).addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        firebaseSignIn(task.getResult());
                    } else {
                        Log.i(TAG, "::onActivityResult Google sign-in cancelled or failed");
                        finishWithResult(Activity.RESULT_CANCELED);
                    }
                }
            });
        }
    }

    private void firebaseSignIn(GoogleSignInAccount account) {
        AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful() && task.getResult() != null && task.getResult().getUser() != null) {
                    finishWithResult(Activity.RESULT_OK);
                } else {
                    if (task.getException() != null) {
                        FirebaseCrashlytics.getInstance().recordException(task.getException());
                    }
                    Log.e(TAG, "::firebaseSignIn Firebase sign-in failed");
                    finishWithResult(Activity.RESULT_CANCELED);
                }
            }
        });
    }

    /**
     * The caller takes RESULT_OK only with a non-null intent, so one is always set.
     */
    private void finishWithResult(int resultCode) {
        setResult(resultCode, new Intent());
        finish();
    }
}
