/*
 * Static message strings loaded from app resources; they stay null until initialize is called with
 * a Resources instance, and a later call overwrites them.
 */
package com.taltanex.sportler.shared;

import android.content.res.Resources;

import com.taltanex.sportler.R;

public class ExceptionStrings {

    public static String error_loading_user_location_user_id_is_null;
    public static String error_restoring_file_made_by_newer_sportler_version;

    public static void initialize(Resources resources) {
        error_loading_user_location_user_id_is_null            = resources.getString(R.string.error_loading_user_location_user_id_is_null);
        error_restoring_file_made_by_newer_sportler_version   = resources.getString(R.string.error_restoring_file_made_by_newer_sportler_version);
    }
}
