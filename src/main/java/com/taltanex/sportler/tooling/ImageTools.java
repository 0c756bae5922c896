/*
 * Reads the EXIF orientation tag of an image behind a content Uri and maps it to a rotation of 0,
 * 90, 180 or 270 degrees.
 */
package com.taltanex.sportler.tooling;

import android.content.Context;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.logoutput.Log;

import java.io.IOException;
import java.io.InputStream;

public class ImageTools {
    /**
     * Returns 0 for a null context or Uri, for undefined or mirrored orientations, and when
     * reading fails; transpose and transverse also match no case, so they give 0 too.
     */
    public static int findImageRotation(final Context context, final Uri imageUri) {
        int rotation = 0;

        if(context != null && imageUri != null) {
            // try-with-resources closes the stream once the tag has been read, including on the
            // error paths.
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
                ExifInterface exifInterface = new ExifInterface(inputStream);
                int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                switch(orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                }
            } catch (IOException |NullPointerException e) {
                // Read errors and null-pointer failures are logged and sent to Crashlytics, and
                // the default rotation of 0 is then returned.
                Log.e("ImageTools", "::findImageRotation ERROR " + e.getLocalizedMessage());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return rotation;
    }
}
