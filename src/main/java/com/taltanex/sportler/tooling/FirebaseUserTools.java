/*
 * Static helpers around the current FirebaseAuth user: reading it, resolving its first name and
 * email, building a UserInformation record, pushing display name and photo changes, and signing
 * out. Methods look the user up from FirebaseAuth.getInstance() on every call, and the class keeps
 * no state besides its log tag. Email lookup prefers the account email and falls back to the first
 * sign-in provider that has one. getFirebaseUserEmail and generateUserInformation throw
 * FirebaseUserMissingException when no user or email is found.
 */
package com.taltanex.sportler.tooling;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.shared.data.UserInformation;

public class FirebaseUserTools {
    private static final String TAG = "FirebaseUserTools";

    /**
     * Returns the currently signed in Firebase user, or null when no user is signed in.
     */

    public static FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    /**
     * Does nothing beyond logging when nobody is signed in.
     */
    public static void updateFirebaseUser(final String displayName, final Uri uri) {
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        Log.i(TAG,
                "::updateFirebaseUser displayName: " + displayName + ", photo: " + uri +
                        ((firebaseUser != null) ?
                                ", Auth email: " + firebaseUser.getEmail() : ""));

        if (firebaseUser != null) {
            try {
                // Sets the account email to the address resolved by getFirebaseUserEmail, which
                // may come from a provider profile; if none is found, the exception is only
                // printed and the profile update below still runs.
                firebaseUser.updateEmail(getFirebaseUserEmail());
            } catch (FirebaseUserMissingException e) {
                e.printStackTrace();
            }

            // Display name and photo are both set, so a null argument passes null to the builder;
            // the request runs asynchronously and the listener does nothing with its result.
            firebaseUser.updateProfile(new UserProfileChangeRequest.Builder()
                .setDisplayName(displayName)
                .setPhotoUri(uri)
                .build())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                    }
                });
        }
    }

    /**
     * Set the Firebase user's photo after signing in.
     */

    public static void updateFirebaseUserPhotoUrl(Uri uri) {
        // Unlike updateFirebaseUser, only the photo changes here and the email is left alone.
        final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (firebaseUser != null) {
            firebaseUser.updateProfile(new UserProfileChangeRequest.Builder()
                    .setPhotoUri(uri)
                    .build())
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
        }
    }

    /**
     * Returns a single space when nobody is signed in or no display name is set. Otherwise returns the display name up to
     * its first space, e.g. "Ann Lee" gives "Ann". A name without a space, or one starting with a
     * space, is returned whole.
     */
    public static String getFirebaseUserFirstName() {
        final FirebaseUser firebaseUser = getFirebaseUser();
        if (firebaseUser == null) {
            return " ";
        }

        String name = firebaseUser.getDisplayName();
        if (name == null) {
            return " ";
        }

        int position = name.indexOf(' ');
        if (position > 0) {
            name = name.substring(0, name.indexOf(' '));
        }

        return name;
    }

    /**
     * Throws when nobody is signed in, and also when a user exists but no email can be resolved,
     * because getFirebaseUserEmail's exception propagates out of the constructor call below.
     */
    public static UserInformation generateUserInformation() throws FirebaseUserMissingException {
        final FirebaseUser firebaseUser = getFirebaseUser();
        if (firebaseUser == null) {
            Log.e(TAG, "::generateUserInformation No current user");
            throw new FirebaseUserMissingException();
        }

        // The photo URL is stored as a string, or null when the account has none.
        String uri = null;
        if(firebaseUser.getPhotoUrl() != null) {
            uri = firebaseUser.getPhotoUrl().toString();
        }

        return new UserInformation(firebaseUser.getUid(), firebaseUser.getDisplayName(), uri, getFirebaseUserEmail());
    }

    /**
     * Returns the account's own email when it is non-empty; otherwise it walks getProviderData in
     * the returned order and returns the first non-empty provider email.
     */
    public static String getFirebaseUserEmail() throws FirebaseUserMissingException {
        final FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentFirebaseUser != null) {
            if (currentFirebaseUser.getEmail() != null && !currentFirebaseUser.getEmail().isEmpty()) {
                return currentFirebaseUser.getEmail();
            }

            // Fall back to the email of one of the sign-in providers
            for (final UserInfo profile : currentFirebaseUser.getProviderData()) {
                if (profile.getEmail() != null && !profile.getEmail().isEmpty()) {
                    Log.i(TAG, "::getFirebaseUserEmail " + profile.getEmail());
                    return profile.getEmail();
                }
            }
        }

        // Reached when nobody is signed in, where the log shows null, and when neither the account
        // nor any provider has an email.
        Log.e(TAG, "::getFirebaseUserEmail() Not possible to retrieve email for: " + currentFirebaseUser);
        throw new FirebaseUserMissingException();
    }

    // ---------------------------------------------------------------------------------------------

    public static class FirebaseUserMissingException extends Exception {
    }

    /**
     * Signs out without registering any listener.
     */
    public static void signOut() {
        signOut(null);
    }

    /**
     * The listener is added before signOut so it sees the resulting state change; it is not
     * removed here, so the caller must remove it to stop further callbacks.
     */
    public static void signOut(@Nullable final FirebaseAuth.AuthStateListener authStateListener) {
        final FirebaseAuth auth = FirebaseAuth.getInstance();

        if(authStateListener != null) {
            auth.addAuthStateListener(authStateListener);
        }

        auth.signOut();
    }
}
