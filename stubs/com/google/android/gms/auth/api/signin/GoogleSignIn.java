/* Stand-in for Google Sign-In (not served): the entry points for signing in with an account
 * typed into SignInStandInActivity. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context);
    }

    /** Fails with an ApiException (status CANCELED) when the Intent carries no account, e.g. after Back. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "No account was chosen")));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra(SignInStandInActivity.EXTRA_NAME)));
    }
}
