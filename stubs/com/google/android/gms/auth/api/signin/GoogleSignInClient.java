/* Stand-in for Google Sign-In (not served): opens SignInStandInActivity instead of the Google
 * account picker. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    /** Start it for a result and pass the result Intent to GoogleSignIn.getSignedInAccountFromIntent. */
    public Intent getSignInIntent() {
        return new Intent(context, SignInStandInActivity.class);
    }

    // The stand-in keeps no Google session, so there is nothing to end.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
