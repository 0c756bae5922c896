/*
 * Registers for GPS location updates and hands each fix that is not from a mock provider, stamped
 * with the current system time, to every added handler. initLocation, given a Context, requests
 * the updates. A device without a GPS provider, GPS switched off, or a missing location permission
 * is instead reported by posting a message on the application bus. The no-GPS message is also
 * offered through an Otto producer, so a subscriber that registers later still receives it once.
 * onDestroy unregisters from the bus, stops updates and drops the handlers.
 */
package com.taltanex.sportler.loggers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Produce;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.shared.busmessages.ui.RequestLocationPermissionMessage;
import com.taltanex.sportler.shared.busmessages.ui.ShowGPSDisabledDialogMessage;
import com.taltanex.sportler.shared.busmessages.ui.ShowNoGPSProviderDialogMessage;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;
import com.taltanex.sportler.shared.interfaces.iLocationChangeHandler;

import java.util.ArrayList;
import java.util.List;

public class LocationLogger implements LocationListener, iLifeCycleElement {

    @SuppressWarnings("unused")
    private static final String TAG = LocationLogger.class.getSimpleName();

    private LocationManager locationManager;
    private List<iLocationChangeHandler> locationChangeHandlerList;
    private boolean sendNoGPSProviderDialogMessage = false;

    /**
     * Returns a new logger on every call, and each one registers itself on the bus, so callers
     * must keep the instance and call onDestroy on it.
     */
    public static LocationLogger getInstance() {
        return new LocationLogger();
    }

    private LocationLogger() {
        this.locationChangeHandlerList = new ArrayList<>();
        try {
            // Otto accepts one producer per event type, so registering a second live instance with
            // its @Produce method throws IllegalArgumentException. The exception is recorded and
            // construction still completes.
            SportlerApplication.bus.register(this);
        } catch (IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void addLocationChangeHandler(iLocationChangeHandler locationChangeHandler) {
        this.locationChangeHandlerList.add(locationChangeHandler);
    }

    public void initLocation(Context context) {
        // Define location provider.
        if (this.locationManager == null) {
            this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // The checks run in order: GPS hardware present, then GPS enabled, then the update
        // request. Each failure posts its own message, and in those cases no updates are
        // requested.
        if (this.locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            if (!this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                showSettingsAlert();
            } else {
                try {
                    // Set up LocationManager.
                    this.locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            Configuration.GPS_MIN_TIME_IN_MS_BETWEEN_UPDATES,
                            Configuration.GPS_MIN_DISTANCE_CHANGE_IN_METERS_FOR_UPDATES,
                            this);
                } catch (SecurityException e) {
                    noPermissionGranted();
                }
            }
        } else {
            showNoGPSProviderFoundAlert();
        }
    }

    /*****************/
    /*     EVENTS    */
    /*****************/

    // Location changed.
    public void onLocationChanged(Location location) {
        // Add current time.
        location.setTime(System.currentTimeMillis());

        boolean accept = true;

        // isFromMockProvider exists only from API 18, so on older devices every fix is accepted.
        if (Build.VERSION.SDK_INT >= 18) {
            if (location.isFromMockProvider()) {
                // It's mocked!
                accept = false;
            }
        }

        if (accept) {
            for (iLocationChangeHandler locationChangeHandler : this.locationChangeHandlerList) {
                // addLocationChangeHandler accepts null, so null entries are skipped here.
                if (locationChangeHandler != null) {
                    locationChangeHandler.locationChanged(location);
                }
            }
        }
    }

    // Provider disabled.
    public void onProviderDisabled(String provider) {
    }

    // Provider enabled.
    public void onProviderEnabled(String provider) {
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /*****************/
    /*   AUXILIARY   */
    /*****************/

    // Requests the location permission via the bus.
    private void noPermissionGranted() {
        SportlerApplication.bus.post(new RequestLocationPermissionMessage());
    }

    // Shows settings alert for enabling GPS.
    private void showSettingsAlert() {
        SportlerApplication.bus.post(new ShowGPSDisabledDialogMessage());
    }

    // Shows alert that explains that device does not have any GPS.
    private void showNoGPSProviderFoundAlert() {
        this.sendNoGPSProviderDialogMessage = true;
        SportlerApplication.bus.post(new ShowNoGPSProviderDialogMessage());
    }

    /**
     * Otto calls this when a subscriber for the message registers. It returns the message once
     * after a missing provider was found and null afterwards, and Otto delivers nothing for null.
     */
    @Produce
    public ShowNoGPSProviderDialogMessage produceNoGPSProviderFoundAlert() {
        if (this.sendNoGPSProviderDialogMessage) {
            this.sendNoGPSProviderDialogMessage = false;
            return new ShowNoGPSProviderDialogMessage();
        }
        return null;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStart() {

    }

    // Tear down location manager.
    @Override
    public void onDestroy() {
        // Unregistering throws IllegalArgumentException when the logger is not registered, for
        // example after a failed registration or a second onDestroy.
        try {
            SportlerApplication.bus.unregister(this);
        } catch (IllegalArgumentException e) {
            // Ignore.
        }
        if (this.locationManager != null) {
            try {
                this.locationManager.removeUpdates(this);
            } catch (SecurityException e) {
                // We don't handle that error but need to catch the exception.
            } finally {
                // Cleared even if removeUpdates threw, so a later initLocation fetches the manager
                // again.
                this.locationManager = null;
            }
        }
        this.locationChangeHandlerList.clear();
    }
}
