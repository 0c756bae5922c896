/* Stand-in for Firebase Auth (not served): one sign-in provider's view of the user. */
package com.google.firebase.auth;

public interface UserInfo {
    String getEmail();
}
