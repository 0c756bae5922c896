/*
 * Shows an informational dialog on devices from two specific manufacturers, within a fixed Android
 * API range, until the user acknowledges it, unless the exact device is listed in
 * Configuration.phonesWhitelist. checkShowWhitelistOrSimilar is the entry point: it checks a
 * shared-preferences flag, then dispatches on Build.MANUFACTURER to one of two per-manufacturer
 * methods that differ only in their title and message strings. Each of those applies the whitelist
 * and API-level checks before building the dialog. Only its positive button sets the flag that
 * makes later calls return early.
 */
package com.taltanex.sportler.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;

import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.R;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.TabActivity;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

public class BackgroundServicePreventionDialog {

    private static final String TAG = BackgroundServicePreventionDialog.class.getSimpleName();


    /**
     * Manufacturer names are compared ignoring case, and any other manufacturer falls through so
     * nothing is shown. The flag is read with a default of false, so a fresh install always goes
     * on to the device checks.
     */
    public static void checkShowWhitelistOrSimilar(final TabActivity tabActivity) {
        // already shown - never show again
        if (SharedPreferencesHelper.readBoolean(tabActivity, Configuration.SHARED_PREFERENCES_KEY_HAS_WHITELIST_DIALOG_BEEN_SHOWN, false) == true) {
            return;
        }

        Log.d(TAG, "::checkShowWhitelistOrSimilar manufacturer: " + Build.MANUFACTURER + ", model: " + Build.MODEL);
        if (Build.MANUFACTURER.equalsIgnoreCase(Configuration.phoneManufacturerOnePlus)) {
            checkShowWhitelistOrSimilarForOnePlus(tabActivity);
        } else if (Build.MANUFACTURER.equalsIgnoreCase(Configuration.phoneManufacturerHuawei)) {
            checkShowWhitelistOrSimilarForHuawei(tabActivity);
        }
    }

    private static void checkShowWhitelistOrSimilarForOnePlus(final TabActivity tabActivity) {
        Log.d(TAG, "::checkShowWhitelistOrSimilarForOnePlus");

        // already whitelisted?
        if (isOnWhitelist()) {
            // A device listed in the whitelist under both manufacturer and model skips the dialog
            // without setting the flag, so this check repeats on every call.
            return;
        }

        // check if Android 6 to 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // M is API 23 and R is API 30, so the dialog is limited to API 23 through 29. Outside
            // that range the method returns without touching the flag.
            return;
        }

        // show dialog with some info text
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(tabActivity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        builderDialog.setCancelable(false);
        builderDialog.setTitle(tabActivity.getString(R.string.white_listing_oneplus_lock_header));
        builderDialog.setMessage(tabActivity.getString(R.string.white_listing_oneplus_lock_text));

        // add 'I understand' button
        builderDialog.setPositiveButton(tabActivity.getResources().getString(R.string.dialog_i_understand), new DialogInterface.OnClickListener() {
            // Only acknowledging stores the flag. Both manufacturers share the same key, so after
            // this checkShowWhitelistOrSimilar returns early on every later call for either one.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // remember showing this dialog 'forever'
                SharedPreferencesHelper.write(tabActivity, Configuration.SHARED_PREFERENCES_KEY_HAS_WHITELIST_DIALOG_BEEN_SHOWN, true);

                // log Firebase event
                Bundle params = new Bundle();
                // The analytics event records which device saw the dialog, using the same Build
                // values that decided whether to show it.
                params.putString("phone_manufacturer", Build.MANUFACTURER);
                params.putString("phone_model", Build.MODEL);
                SportlerApplication.firebaseAnalytics.logEvent("whitelist_dialog_shown", params);
            }
        });

        // add 'later' button
        builderDialog.setNegativeButton(tabActivity.getResources().getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
            // Choosing 'later' leaves the flag unset, so the dialog appears again on the next
            // call.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // show dialog
        builderDialog.show();
    }

    /**
     * Mirrors the method above with different title and message strings, so any change to the
     * checks or the button handling has to be made in both.
     */
    private static void checkShowWhitelistOrSimilarForHuawei(final TabActivity tabActivity) {
        Log.d(TAG, "::checkShowWhitelistOrSimilarForHuawei");

        // already whitelisted?
        if (isOnWhitelist()) {
            return;
        }

        // check if Android 6 to 10
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }

        // show dialog with some info text
        AlertDialog.Builder builderDialog = new AlertDialog.Builder(tabActivity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        builderDialog.setCancelable(false);
        builderDialog.setTitle(tabActivity.getString(R.string.white_listing_huawei_header));
        builderDialog.setMessage(tabActivity.getString(R.string.white_listing_huawei_text));

        // add 'I understand' button
        builderDialog.setPositiveButton(tabActivity.getResources().getString(R.string.dialog_i_understand), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // remember showing this dialog 'forever'
                SharedPreferencesHelper.write(tabActivity, Configuration.SHARED_PREFERENCES_KEY_HAS_WHITELIST_DIALOG_BEEN_SHOWN, true);

                // log Firebase event
                Bundle params = new Bundle();
                params.putString("phone_manufacturer", Build.MANUFACTURER);
                params.putString("phone_model", Build.MODEL);
                SportlerApplication.firebaseAnalytics.logEvent("whitelist_dialog_shown", params);
            }
        });

        // add 'later' button
        builderDialog.setNegativeButton(tabActivity.getResources().getString(R.string.dialog_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        // show dialog
        builderDialog.show();
    }

    private static boolean isOnWhitelist() {
        // Both manufacturer and model must match, each ignoring case; a matching manufacturer with
        // a different model does not count.
        for (Pair<String, String> whitelistEntry : Configuration.phonesWhitelist) {
            if (Build.MANUFACTURER.equalsIgnoreCase(whitelistEntry.first) && Build.MODEL.equalsIgnoreCase(whitelistEntry.second)) {
                return true;
            }
        }
        return false;
    }

}
