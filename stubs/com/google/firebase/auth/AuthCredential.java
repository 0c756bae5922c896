/* Stand-in for Firebase Auth (not served): the id token a sign-in provider hands to FirebaseAuth. */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
