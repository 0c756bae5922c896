/* Stand-in for Firebase Auth (not served): the signed-in user, made from the Google account that
 * the sign-in stand-in returned. */
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FirebaseUser implements UserInfo {
    private final String uid;
    private final UserInfo googleProfile;
    private volatile String email;
    private volatile String displayName;
    private volatile Uri photoUrl;

    // The photo stays null until updateProfile sets one.
    FirebaseUser(String email, String displayName) {
        this.uid = uidFor(email);
        this.email = email;
        this.displayName = displayName;
        // The Google provider keeps the e-mail of the sign-in, whatever updateEmail sets later.
        this.googleProfile = () -> email;
    }

    // The same e-mail (in any letter case) always gives the same 28-character uid.
    private static String uidFor(String email) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
            StringBuilder uid = new StringBuilder();
            for (int i = 0; i < 14; i++) {
                uid.append(String.format(Locale.ROOT, "%02x", hash[i]));
            }
            return uid.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public List<? extends UserInfo> getProviderData() {
        return Collections.singletonList(googleProfile);
    }

    public Task<Void> updateEmail(String email) {
        this.email = email;
        return Tasks.forResult(null);
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.displayNameSet) {
            displayName = request.displayName;
        }
        if (request.photoUriSet) {
            photoUrl = request.photoUri;
        }
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid='" + uid + "', email='" + email + "', displayName='" + displayName + "'}";
    }
}
