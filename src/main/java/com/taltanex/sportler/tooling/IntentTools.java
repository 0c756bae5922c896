/*
 * Builds ready-to-launch Intents for sharing an invitation, emailing feedback and viewing the
 * privacy policy. Message texts come from string resources joined with the platform line
 * separator. The sender name in both emails comes from FirebaseUserTools.getFirebaseUserFirstName,
 * which yields a single space when nobody is signed in. Only the feedback subject carries the
 * signed-in user's UID.
 */
package com.taltanex.sportler.tooling;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.auth.FirebaseUser;
import com.taltanex.sportler.R;

public class IntentTools {
    public static Intent generateInviteIntent(final Activity activity, final String[] emails) {
        final String NEW_LINE = System.getProperty("line.separator");
        final String INVITATION_MESSAGE =
                activity.getResources().getString(R.string.friends_picker_invitation_message) + NEW_LINE;
        final String INVITATION_PLAY_STORE =
                activity.getResources().getString(R.string.friends_picker_invitation_play_store);
        final String CHEERS =
                activity.getResources().getString(R.string.email_message_cheers);
        final String NAME = FirebaseUserTools.getFirebaseUserFirstName();

        final Intent intent = new Intent();

        // ACTION_SEND with text/plain lets any sharing app handle the invite, not only email apps.
        intent.setAction(Intent.ACTION_SEND);
        // Body layout: message, blank line, store text, blank line, cheers line, then the first
        // name. The first blank line comes from the separator already appended to
        // INVITATION_MESSAGE plus the one added here.
        intent.putExtra(Intent.EXTRA_TEXT,
                INVITATION_MESSAGE +
                        NEW_LINE +
                        INVITATION_PLAY_STORE +
                        NEW_LINE + NEW_LINE +
                        CHEERS +
                        NEW_LINE +
                        NAME);
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getResources().getString(R.string.friends_picker_invitation_email_subject));
        intent.setType("text/plain");

        // Recipients are set only when given; with null, no EXTRA_EMAIL extra is added.
        if (emails != null) {
            intent.putExtra(Intent.EXTRA_EMAIL, emails);
        }

        return intent;
    }

    public static Intent generateFeedbackIntent(final Activity activity) {
        final String NEW_LINE = System.getProperty("line.separator");

        final String DESCRIPTION =
                activity.getResources().getString(R.string.feedback_description_text) + NEW_LINE;
        final String REGARDS =
                activity.getResources().getString(R.string.email_message_regards);
        final String NAME = FirebaseUserTools.getFirebaseUserFirstName();

        final String MODEL = activity.getResources().getString(R.string.device_information_model) + ": " + Build.MODEL + NEW_LINE;
        final String MANUFACTURER = activity.getResources().getString(R.string.device_information_manufacturer) + ": " + Build.MANUFACTURER + NEW_LINE;
        final String BRAND = activity.getResources().getString(R.string.device_information_brand) + ": " + Build.BRAND + NEW_LINE;
        final String ANDROID = activity.getResources().getString(R.string.device_information_android) + ": " + Build.VERSION.SDK_INT + NEW_LINE;

        // The app version in the feedback body is a fixed string, not read from the package.
        final String VERSION = activity.getResources().getString(R.string.app_name) + ": " + "v0.85" + NEW_LINE;

        // ACTION_SENDTO with a bare mailto: data Uri limits handlers to email apps, while
        // recipient, subject and body travel as extras.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getResources().getString(R.string.sportler_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, generateSubjectText(activity));
        // Body: an empty line, the description, a blank line, regards, the name and a blank line,
        // then one line each for model, manufacturer, brand, API level and app version.
        intent.putExtra(Intent.EXTRA_TEXT,
                NEW_LINE + DESCRIPTION + NEW_LINE +
                        REGARDS + NEW_LINE +
                        NAME + NEW_LINE + NEW_LINE +
                        MODEL +
                        MANUFACTURER +
                        BRAND +
                        ANDROID +
                        VERSION);
        intent.setData(Uri.parse("mailto:"));

        return intent;
    }

    /**
     * Appends " - " and the UID when someone is signed in, and otherwise returns the resource
     * subject alone.
     */
    private static String generateSubjectText(final Activity activity) {
        final String SUBJECT =
                activity.getResources().getString(R.string.feedback_email_subject_start);

        FirebaseUser currentUser = FirebaseUserTools.getFirebaseUser();

        if (currentUser != null) {
            return SUBJECT + " - " + currentUser.getUid();
        }

        return SUBJECT;
    }

    /**
     * Opens the policy page in whatever app handles a web URL.
     */
    public static Intent generatePrivacyPolicyIntent() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://app.example/privacypolicy.html"));

        return intent;
    }
}
