/*
 * Shows an about screen. It fills in license text rendered from HTML and the app version, then
 * wires three views to actions. The email label builds a support message and offers it through a
 * chooser of mail apps. The message has blank lines at the top, a regards line, the signed-in
 * user's display name if there is one, and device and app details. Each of the two icons opens a
 * web page in a viewer; it logs an analytics event when the launch succeeds, and on failure it
 * reports the exception to Crashlytics and shows a toast.
 */
package com.taltanex.sportler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.tooling.FirebaseUserTools;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Display the open source licenses
        TextView licenses = findViewById(R.id.licenseText);
        // The two-argument Html.fromHtml exists only from API 24 (N), so older devices fall back
        // to the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            licenses.setText(Html.fromHtml(getText(R.string.open_source_licenses).toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            licenses.setText(Html.fromHtml(getText(R.string.open_source_licenses).toString()));
        }

        // End Display the open source licenses

        final TextView versionText = findViewById(R.id.versionText);
        // Produces the localized label, a space and BuildConfig.VERSION_NAME, e.g. "<label> 0.85".
        versionText.setText(getString(R.string.about_activity_version) + " " + BuildConfig.VERSION_NAME);

        final TextView emailText = findViewById(R.id.textView_email);
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutActivity.this.openSendEmail();
            }
        });

        final ImageView instagramIcon = findViewById(R.id.imageView_OpenInstagramWeb);
        instagramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.this.openInstagramWeb();
            }
        });

        final ImageView facebookIcon = findViewById(R.id.imageView_OpenFacebookWeb);
        facebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.this.openFacebookWeb();
            }
        });
    }

    private void openSendEmail() {
        StringBuilder emailMessage = new StringBuilder();
        // Uses the platform line separator so each part of the body starts on its own line in the
        // mail app.
        String newLineChars = System.getProperty("line.separator");

        // Two leading blank lines leave room for the user to type above the regards line.
        emailMessage.append(newLineChars).append(newLineChars);
        emailMessage.append(getResources().getString(R.string.email_message_regards) + newLineChars);

        FirebaseUser user = FirebaseUserTools.getFirebaseUser();
        // With no signed-in user, the regards line is followed directly by the blank lines and the
        // device block.
        if (user!= null) {
            emailMessage.append(user.getDisplayName());
        }

        emailMessage.append(newLineChars).append(newLineChars);
        emailMessage.append(getResources().getString(R.string.device_information_model) + ": " + Build.MODEL + newLineChars);
        emailMessage.append(getResources().getString(R.string.device_information_manufacturer) + ": " + Build.MANUFACTURER + newLineChars);
        emailMessage.append(getResources().getString(R.string.device_information_brand) + ": " + Build.BRAND + newLineChars);
        emailMessage.append(getResources().getString(R.string.device_information_android) + ": " + Build.VERSION.SDK_INT + newLineChars);
        emailMessage.append(getResources().getString(R.string.app_name) + ": v" + BuildConfig.VERSION_NAME + newLineChars);

        // ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps. The recipient goes
        // in EXTRA_EMAIL, which takes a String array.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.sportler_email) });
        intent.putExtra(Intent.EXTRA_TEXT, emailMessage.toString());
        intent.setData(Uri.parse("mailto:"));
        // Checks for a handler first because starting an intent with no handler throws
        // ActivityNotFoundException. Without one, a short toast is shown instead of the chooser.
        if (intent.resolveActivity(getPackageManager()) != null) {
            AboutActivity.this.startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_chooser_title)));
        } else {
            Toast.makeText(AboutActivity.this, getResources().getString(R.string.email_chooser_empty), Toast.LENGTH_SHORT).show();
        }
    }

    private void openInstagramWeb() {
        try {
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/example.app/"));
            startActivity(openIntent);
            // Logged only after startActivity returns, so a failed launch jumps to the catch and
            // records no event.
            SportlerApplication.firebaseAnalytics.logEvent("instagram_opened", null);
        } catch (ActivityNotFoundException anfe) {
            // The failure is recorded as a non-fatal report, and a long toast tells the user. The
            // about screen stays open.
            FirebaseCrashlytics.getInstance().recordException(anfe);
            Toast.makeText(this, getString(R.string.error_showing_instagram), Toast.LENGTH_LONG).show();
        }
    }

    private void openFacebookWeb() {
        try {
            Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleApp/"));
            startActivity(openIntent);
            // Follows the same flow as the other icon, with its own event name and error string.
            SportlerApplication.firebaseAnalytics.logEvent("facebook_opened", null);
        } catch (ActivityNotFoundException anfe) {
            FirebaseCrashlytics.getInstance().recordException(anfe);
            Toast.makeText(this, getString(R.string.error_showing_facebook), Toast.LENGTH_LONG).show();
        }
    }
}
