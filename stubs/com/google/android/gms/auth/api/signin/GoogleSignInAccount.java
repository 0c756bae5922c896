/* Stand-in for Google Sign-In (not served): the account typed into SignInStandInActivity. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String email;
    private final String displayName;

    GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
    }

    /**
     * Stands for the signed token Google would issue: it carries the account's e-mail and name,
     * which FirebaseAuth.signInWithCredential reads back.
     */
    public String getIdToken() {
        return new Uri.Builder().scheme("standin").authority("idtoken")
                .appendQueryParameter("email", email)
                .appendQueryParameter("name", displayName)
                .build().toString();
    }
}
