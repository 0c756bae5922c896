/*
 * Turns a latitude and longitude into a readable "locality, country" label by reverse geocoding.
 * getLocationString starts from the unknown-location resource string and returns it unchanged in
 * five cases: no active network, a geocoder error, no address, neither a locality nor a country in
 * the address, or an exception while reading the address.
 */
package com.taltanex.sportler.tooling;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.R;
import com.taltanex.sportler.logoutput.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Geotools {
    private final static String TAG = "Geotools";

    /* ---------------------------------------------------------------------------------------------
     * Geotools
     * ------------------------------------------------------------------------------------------ */

    /**
     * Get location string
     */
    @NonNull
    public static String getLocationString(Context context, double latitude, double longitude) {
        String locationString = context.getResources().getString(R.string.gps_location_unknown);

        final ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        // A network that is still connecting counts as connected, so a lookup may be tried before
        // the link is fully up.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            return locationString;
        }

        List<Address> addresses = null;
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        try {
            // Asks for at most one address; this overload blocks until the lookup returns.
            addresses = geocoder.getFromLocation(
                    latitude,
                    longitude,
                    1);
        } catch (IOException ignored) {
            // Geocoder not available; keep the unknown location string
        } catch (IllegalArgumentException se) {
            // Out-of-range coordinates are reported to Crashlytics and logged, and the method then
            // carries on with a null address list.
            FirebaseCrashlytics.getInstance().recordException(se);
            Log.e(TAG, "Invalid latitude and longitude used. Latitude = " + latitude + ", Longitude = " + longitude, se);
        }

        if (addresses != null && addresses.size() > 0) {
            try {
                // Locality falls back to sub-locality, then to sub-admin area, taking the first
                // one that is non-empty.
                String locality = addresses.get(0).getLocality();

                if (TextUtils.isEmpty(locality)) {
                    locality = addresses.get(0).getSubLocality();
                }

                if (TextUtils.isEmpty(locality)) {
                    locality = addresses.get(0).getSubAdminArea();
                }

                String country = addresses.get(0).getCountryName();

                boolean noLocality = TextUtils.isEmpty(locality);
                boolean noCountry = TextUtils.isEmpty(country);

                // Adds the comma only when both parts exist. For example, locality "Lyon" and
                // country "France" give "Lyon, France", and a missing locality gives just
                // "France".
                if (!noLocality || !noCountry) {
                    locationString =
                            (noLocality ? "" : locality) +
                                    ((!noLocality && !noCountry) ? ", " : "") +
                                    (noCountry ? "" : country);
                }
            } catch (Exception ignored) {
                // Malformed geocoder results; keep the unknown location string
            }
        }

        return locationString;
    }
}
