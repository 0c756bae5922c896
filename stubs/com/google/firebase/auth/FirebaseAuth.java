/* Stand-in for Firebase Auth (not served): holds the user signed in through the Google Sign-In
 * stand-in, in memory, until signOut. */
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {
    private static final String TAG = "FirebaseAuth";
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private volatile FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

    private FirebaseAuth() {
    }

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null while nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in the account named in the id token of GoogleSignInAccount.getIdToken(). A token
     * without an e-mail fails the task with IllegalArgumentException.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        Uri token = Uri.parse(credential.idToken == null ? "" : credential.idToken);
        String email = token.isHierarchical() ? token.getQueryParameter("email") : null;
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential names no account"));
        }
        currentUser = new FirebaseUser(email, token.getQueryParameter("name"));
        Log.i(TAG, "signed in: " + currentUser);
        notifyListeners();
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public void signOut() {
        Log.i(TAG, "signed out: " + currentUser);
        currentUser = null;
        notifyListeners();
    }

    // A new listener is called once straight away, then on every sign-in and sign-out, always on
    // the main thread.
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
        }
    }
}
