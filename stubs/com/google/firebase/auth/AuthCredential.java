/* Stand-in for Firebase Auth (not served): the tokens a sign-in provider hands to FirebaseAuth. */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;
    final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
