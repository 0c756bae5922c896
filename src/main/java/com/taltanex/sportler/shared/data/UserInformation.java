/*
 * Holds a user profile that is read and written through Firebase Realtime Database using the empty
 * constructor and the getters. The full constructor also derives the part of the email before the
 * '@' and reports a malformed email. @Exclude keeps the photo setter and the first-name getter out
 * of the stored fields.
 */
package com.taltanex.sportler.shared.data;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.Exclude;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.shared.exceptions.SportlerException;

public class UserInformation {

    private static final String TAG = UserInformation.class.getSimpleName();

    private String id;
    private String name;
    private String photoUri;
    private String email;
    private String emailNamePart;

    public UserInformation() {}
        // Default constructor for Firebase Realtime Database

    public UserInformation(String mId, String mName, String mPhotoUri, String mEmail) {
        id = mId;
        name = mName;
        photoUri = mPhotoUri;
        email = mEmail;
        // Keep only the part of the email before the '@'
        if ((mEmail == null) || (! mEmail.contains("@"))) emailNamePart = mEmail;
        else emailNamePart = mEmail.substring(0,mEmail.indexOf("@".toString()));

        // A null, blank or '@'-less email is only logged and recorded to Crashlytics as a
        // non-fatal SportlerException. The constructor still finishes normally.
        if ((mEmail == null) || (mEmail.trim().isEmpty()) || (! mEmail.contains("@"))) {
            String errorMessage = "Error in email value for user '" + mId + "'! Email value is '" + mEmail + "'";
            Log.e(TAG, errorMessage);
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            SportlerException e = new SportlerException(errorMessage);
            crashlytics.recordException(e);
        }
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getPhotoUri() { return photoUri; }
    public String getEmail() { return email; }
    public String getEmailNamePart() { return emailNamePart; }

    @Exclude
    public void setPhotoUri(String photoUri) { this.photoUri = photoUri; }  // We also declare this one with @Exclude so it doesn't get uploaded to Firebase Realtime Database

    @Exclude
    public String getFirstName() { // We also declare this one with @Exclude so it doesn't get uploaded to Firebase Realtime Database
        if (name == null) return "";
        String firstName;
        // The space must be at index 1 or later, so "Ann Lee" gives "Ann". A name with no space,
        // or one starting with a space, is returned whole.
        if (name.indexOf(' ') > 0) {
           firstName = name.substring(0, name.indexOf(' '));
        }
        else {
            firstName = name;
        }
        return firstName;
    }

    public String toString() {
        return "UserInformation{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", photoUri='" + photoUri + '\'' +
                ", email='" + email + '\'' +
                ", emailNamePart='" + emailNamePart + '\'' +
                '}';
    }


}
