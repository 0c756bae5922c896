/* Stand-in for Google Sign-In (not served): the sign-in screen, built in code, where the user
 * types the account's e-mail and display name. The views carry the tags and content
 * descriptions "email", "name" and "sign_in". */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SignInStandInActivity extends Activity {
    static final String EXTRA_EMAIL = "com.google.android.gms.auth.api.signin.EMAIL";
    static final String EXTRA_NAME = "com.google.android.gms.auth.api.signin.NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sign in");

        final EditText email = new EditText(this);
        email.setHint("E-mail");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        name(email, 1, "email");

        final EditText displayName = new EditText(this);
        displayName.setHint("Display name");
        displayName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        name(displayName, 2, "name");

        Button signIn = new Button(this);
        signIn.setText("Sign in");
        name(signIn, 3, "sign_in");
        // An empty e-mail keeps the screen open; otherwise the account goes back as RESULT_OK.
        // Back leaves with the default RESULT_CANCELED.
        signIn.setOnClickListener(v -> {
            String typed = email.getText().toString().trim();
            if (typed.isEmpty()) {
                email.setError("Enter an e-mail address");
                return;
            }
            setResult(RESULT_OK, new Intent()
                    .putExtra(EXTRA_EMAIL, typed)
                    .putExtra(EXTRA_NAME, displayName.getText().toString().trim()));
            finish();
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(email);
        layout.addView(displayName);
        layout.addView(signIn);
        setContentView(layout);
    }

    // Fixed ids let the typed text survive a recreation of the screen.
    private static void name(View view, int id, String name) {
        view.setId(id);
        view.setTag(name);
        view.setContentDescription(name);
    }
}
