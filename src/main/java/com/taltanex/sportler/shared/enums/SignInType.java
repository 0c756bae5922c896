/*
 * Enumerates sign-in outcomes: already signed in or out, failure, permission denial, or a user.
 */
package com.taltanex.sportler.shared.enums;

public enum SignInType {
    AlreadySignedIn,
    AlreadySignedOut,
    Failed,
    PermissionDenied,
    User
}
