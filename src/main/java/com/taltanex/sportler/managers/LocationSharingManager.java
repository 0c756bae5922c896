/*
 * Shares the signed-in user's position and follows the positions of selected friends while
 * location sharing is switched on. Track statistics from the application bus become the user's own
 * entry in an in-memory map keyed by user id. A timer posts updateUserLocation to the main thread,
 * which asks PersistingManager to store the position at the configured interval. Friend positions
 * arrive through PersistingManager callbacks, from one-off loads and from live listeners, and pass
 * through cacheUserLocation, which fills the same map and wakes readiness listeners waiting on
 * that id. Sign-in changes and bus messages start and stop the timer and listeners until onDestroy
 * tears the instance down.
 */
package com.taltanex.sportler.managers;

import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.State;
import com.taltanex.sportler.shared.busmessages.ui.ConfigurationChangedMessage;
import com.taltanex.sportler.shared.busmessages.ui.StateChangedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.events.OnManagerIsReadyListener;
import com.taltanex.sportler.shared.events.OnUserLocationChangedListener;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;
import com.taltanex.sportler.tooling.FirebaseUserTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Only one instance is created, lazily, because the constructor is private and registers the
 * object on the application bus.
 */
public class LocationSharingManager implements iLifeCycleElement {
    private static final String TAG = "LocationSharingManager";

    /**
     * Reset to null in onDestroy, so the next getInstance builds a fresh manager that registers on
     * the bus again.
     */
    private static LocationSharingManager instance = null;

    /**
     * Listeners waiting for a first location of a given user id; entries exist only while no
     * location for that id is cached, are drained in cacheUserLocation and are failed in
     * onDestroy.
     */
    private final Map<String, List<OnManagerIsReadyListener>> onLocationSharingManagerIsReadyListenerMap = new HashMap<>();

    /**
     * A single slot: each call to the setter replaces the previous listener.
     */
    private OnUserLocationChangedListener onUserLocationChangedListener;
    /**
     * Stays null until the first TrackStatisticsMessage; while it is null, isDataPresent is false
     * and updateUserLocation stores nothing.
     */
    private TrackStatisticsMessage currentStatisticsMessage;

    private Timer locationSharingTimer;
    /**
     * Lets checkLoginStateChange act only on real transitions, so repeated sign-in notifications
     * do not restart the timer and listeners.
     */
    private boolean isActive = false;

    /**
     * Guards the location map and the readiness-listener map, which are reached both from public
     * calls and from data callbacks.
     */
    private final Object positionUpdateLock = new Object();
    private final Map<String, LocationSharingEntryData> lastKnownUserLocations =
            new HashMap<>();
    /**
     * Ids with a live listener registered in PersistingManager; it prevents double registration
     * and is the list removeLocationlisteners walks to unregister.
     */
    private final List<String> usersWithListenersList = new ArrayList<>();

    private LocationSharingManager() {
        SportlerApplication.bus.register(this);

        // Applies the current sign-in state at once, so sharing starts if the user is already
        // signed in when the instance is first created.
        checkLoginStateChange(State.UserIsSignedIn.get());
    }

    /**
     * If a location for userId is already cached, the listener runs immediately inside the lock;
     * otherwise it is queued. For example, two listeners added for id "a" before any data arrive
     * share one list and both fire once when "a" is cached.
     */
    public void addOnLocationSharingManagerIsReadyListener(String userId, OnManagerIsReadyListener listener) {
        synchronized (positionUpdateLock) {
            if (!lastKnownUserLocations.containsKey(userId)) {
                if (!onLocationSharingManagerIsReadyListenerMap.containsKey(userId)) {
                    onLocationSharingManagerIsReadyListenerMap.put(userId, new ArrayList<>());
                }

                onLocationSharingManagerIsReadyListenerMap.get(userId).add(listener);
            } else {
                listener.onIsReady();
            }
        }
    }

    public void setOnUserLocationChangedListener(OnUserLocationChangedListener onUserLocationChangedListener) {
        this.onUserLocationChangedListener = onUserLocationChangedListener;
    }

    public static LocationSharingManager getInstance()
    {
        if(instance == null)
        {
            instance = new LocationSharingManager();
        }

        return instance;
    }

    /**
     * Only two transitions do anything: signed in while inactive starts sharing, signed out while
     * active stops it; the other two combinations leave everything unchanged.
     */
    private void checkLoginStateChange(boolean userIsSignedIn)
    {
        if((userIsSignedIn && isActive == false))
        {
            // Uploads straight away if statistics are already present, before the timer is even
            // created.
            updateUserLocation();

            // Stopping first guarantees at most one timer exists after the restart.
            stopLocationSharingTimer();
            startLocationSharingTimer();

            fetchUserLocations();

            addLocationListeners();

            isActive = true;
        }

        // Signing out leaves the cached locations and any queued readiness listeners in place.
        if((userIsSignedIn == false && isActive))
        {
            stopLocationSharingTimer();

            removeLocationlisteners();

            isActive = false;
        }
    }


    /**
     * Only a changed timer interval matters here; restarting the timer makes it read the new
     * period from Configuration.
     */
    @Subscribe
    public void getMessage(ConfigurationChangedMessage message)
    {
        if(!State.getLocationSharingIsActive()){
            return;
        }

        switch (message.configurationElement)
        {
            case LocationSharingTimerInterval:
                stopLocationSharingTimer();
                startLocationSharingTimer();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void getMessage(StateChangedMessage message){
        switch (message.stateElement){

            case LocationSharingIsActive:
                // The casts assume this state element always carries boolean old and new values.
                boolean oldState = (boolean)message.oldValue;
                boolean newState = (boolean)message.newValue;

                if(oldState == newState){
                    return;
                }

                // Both directions tear down first; switching off leaves everything stopped,
                // switching on rebuilds the timer and friend listeners.
                stopLocationSharingTimer();
                removeLocationlisteners();

                if(newState){
                    startLocationSharingTimer();
                    addLocationListeners();
                }
                break;
        }
    }

    /**
     * Each statistics message replaces currentStatisticsMessage and, when signed in, refreshes the
     * user's own cache entry with user information attached. Nothing is uploaded here, and neither
     * readiness nor location-changed listeners are notified.
     */
    @Subscribe
    public void getMessage(TrackStatisticsMessage message)
    {
        currentStatisticsMessage = message;

        FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();

        if(State.UserIsSignedIn.get() && firebaseUser != null)
        {
            try {
                LocationSharingEntryData locationSharingEntryData = new LocationSharingEntryData(
                        firebaseUser.getUid(), currentStatisticsMessage);

                UserInformation userInformation = FirebaseUserTools.generateUserInformation();
                locationSharingEntryData.setExtraData(userInformation);

                synchronized (positionUpdateLock) {
                    lastKnownUserLocations.put(locationSharingEntryData.getId(), locationSharingEntryData);
                }
            } catch (FirebaseUserTools.FirebaseUserMissingException e) {
                // The message itself is already kept, only the cache entry is skipped when the
                // user information cannot be built.
                return;
            }
        }
    }

    /**
     * Stores only when sharing is on, the user is signed in and a statistics message has arrived;
     * the stored entry carries no extra user information, unlike the cached one.
     */
    private void updateUserLocation()
    {
        if(!State.getLocationSharingIsActive()){
            return;
        }

        if(State.UserIsSignedIn.get() && isDataPresent()) {

            PersistingManager persistingManager = PersistingManager.getInstance();

            FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();

            if (firebaseUser != null) {
                persistingManager.storeUserLocation(
                        new LocationSharingEntryData(
                                firebaseUser.getUid(), currentStatisticsMessage
                        )
                );
            }
        }
    }

    /**
     * Own location is requested first, then friends'; both are asynchronous, so results may arrive
     * in either order.
     */
    private void fetchUserLocations()
    {
        fetchAndCacheOwnLocation();
        fetchAndCacheFriendLocations();
    }

    /**
     * Chains three asynchronous loads: selected friends, then their user information, then one
     * location per friend. A failure at any step is recorded in Crashlytics and ends that branch;
     * only the contact half of each pair is used.
     */
    private void fetchAndCacheFriendLocations()
    {
        PersistingManager persistingManager = PersistingManager.getInstance();

        persistingManager.loadSelectedFriends(new iDataCallback<List<ContactEntry>>() {
            @Override
            public void onDataReady(List<ContactEntry> data) {
                persistingManager.loadUserInformation(data, new iDataCallback<List<Pair<ContactEntry, UserInformation>>>() {
                    @Override
                    public void onDataReady(List<Pair<ContactEntry, UserInformation>> data) {
                        for (Pair<ContactEntry, UserInformation> item : data
                             ) {
                            ContactEntry contactEntry = item.first;
                            persistingManager.loadUserLocation(contactEntry.getId(), new iDataCallback<LocationSharingEntryData>() {
                                @Override
                                public void onDataReady(LocationSharingEntryData locationSharingEntryData) {
                                    // Each loaded friend location is cached and then handed to the
                                    // location-changed listener, if one is set.
                                    cacheUserLocation(locationSharingEntryData);

                                    if(onUserLocationChangedListener != null){
                                        onUserLocationChangedListener.onUserLocationChanged(locationSharingEntryData);
                                    }
                                }

                                @Override
                                public void onFailed(String errorMessage) {
                                    FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
                    }
                });
            }

            @Override
            public void onFailed(String errorMessage) {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
            }
        });
    }

    /**
     * Runs only when signed in with a Firebase user; a null result is ignored, and if user
     * information cannot be built the entry is still cached without it.
     */
    private void fetchAndCacheOwnLocation()
    {
        PersistingManager persistingManager = PersistingManager.getInstance();

        if(State.UserIsSignedIn.get()
                && FirebaseUserTools.getFirebaseUser() != null)
        {
            persistingManager.loadUserLocation(FirebaseUserTools.getFirebaseUser().getUid(), new iDataCallback<LocationSharingEntryData>() {
                @Override
                public void onDataReady(LocationSharingEntryData locationSharingEntryData) {
                    if(locationSharingEntryData != null)
                    {
                        // add user information to data
                        try {
                            locationSharingEntryData.setExtraData(FirebaseUserTools.generateUserInformation());
                        } catch (FirebaseUserTools.FirebaseUserMissingException e) {
                        }

                        cacheUserLocation(locationSharingEntryData);

                        if(onUserLocationChangedListener != null){
                            onUserLocationChangedListener.onUserLocationChanged(locationSharingEntryData);
                        }
                    }
                }

                @Override
                public void onFailed(String errorMessage) {
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
                }
            });
        }
    }

    /**
     * Overwrites any earlier entry for the same id. Readiness listeners for that id fire once and
     * their list is removed, so later updates for that id do not call them again.
     */
    private void cacheUserLocation(LocationSharingEntryData locationSharingEntryData)
    {
        synchronized (positionUpdateLock)
        {
            lastKnownUserLocations.put(locationSharingEntryData.getId(),
                    locationSharingEntryData);

            if (onLocationSharingManagerIsReadyListenerMap.containsKey(locationSharingEntryData.getId())) {
                for (OnManagerIsReadyListener listener :
                        onLocationSharingManagerIsReadyListenerMap.get(
                                locationSharingEntryData.getId())) {
                    listener.onIsReady();
                }
                onLocationSharingManagerIsReadyListenerMap.remove(locationSharingEntryData.getId());
            }
        }
    }

    /**
     * Does nothing unless sharing is on and the user is signed in. The task starts with no delay
     * and repeats at the configured period in milliseconds, as java.util.Timer expects.
     */
    private void startLocationSharingTimer()
    {
        if(!State.getLocationSharingIsActive()){
            return;
        }

        if(State.UserIsSignedIn.get())
        {
            locationSharingTimer = new Timer();

            locationSharingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run()
                {
                    // TimerTask runs on the timer's own background thread, so the upload is posted
                    // to the main looper and updateUserLocation always executes on the main
                    // thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = () -> updateUserLocation();
                    mainHandler.post(myRunnable);
                }
            }, 0, Configuration.getLocationSharingTimerInterval());
        }
    }

    /**
     * Nulling the field makes later stop calls no-ops and lets startLocationSharingTimer create a
     * new timer.
     */
    private void stopLocationSharingTimer()
    {
        if(locationSharingTimer != null)
        {
            locationSharingTimer.cancel();
            locationSharingTimer.purge();
            locationSharingTimer = null;
        }
    }

    /**
     * Follows the same load chain as fetchAndCacheFriendLocations but registers live listeners
     * instead of loading once. Ids that are null, empty or already listened to are skipped: with
     * friends "a" and "b" where "a" is already listened to, only "b" is registered.
     */
    private void addLocationListeners()
    {
        if(!State.getLocationSharingIsActive()){
            return;
        }

        PersistingManager persistingManager = PersistingManager.getInstance();

        persistingManager.loadSelectedFriends(new iDataCallback<List<ContactEntry>>() {
            @Override
            public void onDataReady(List<ContactEntry> data) {
                persistingManager.loadUserInformation(data, new iDataCallback<List<Pair<ContactEntry, UserInformation>>>() {
                    @Override
                    public void onDataReady(List<Pair<ContactEntry, UserInformation>> data) {
                        for (Pair<ContactEntry, UserInformation> item:
                             data) {
                            ContactEntry contactEntry = item.first;

                            if(contactEntry.getId() != null && !contactEntry.getId().isEmpty() &&
                                    !usersWithListenersList.contains(contactEntry.getId())){

                                // Recorded before registering, so removeLocationlisteners can
                                // unregister it later.
                                usersWithListenersList.add(contactEntry.getId());

                                persistingManager.addUserLocationListener(contactEntry.getId(), new iDataCallback<LocationSharingEntryData>() {
                                    @Override
                                    public void onDataReady(LocationSharingEntryData locationSharingEntryData) {
                                        cacheUserLocation(locationSharingEntryData);

                                        if(onUserLocationChangedListener != null){
                                            onUserLocationChangedListener.onUserLocationChanged(locationSharingEntryData);
                                        }
                                    }

                                    @Override
                                    public void onFailed(String errorMessage) {
                                        FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onFailed(String errorMessage) {
                        FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
                    }
                });
            }

            @Override
            public void onFailed(String errorMessage) {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
            }
        });
    }

    /**
     * Unregisters every recorded id and then clears the list, so addLocationListeners can register
     * the same ids again.
     */
    private void removeLocationlisteners()
    {
        PersistingManager persistingManager = PersistingManager.getInstance();

        for (String userId:
             usersWithListenersList) {

            persistingManager.removeUserLocationListener(userId);
        }

        usersWithListenersList.clear();
    }

    /**
     * Passes only the signed-in flag on to checkLoginStateChange.
     */
    public void userAuthenticationStateChanged(boolean isSignedIn, SignInType signInType)
    {
        checkLoginStateChange(isSignedIn);
    }

    /**
     * Rebuilds from scratch: clearing the cache drops every position, the user's own included,
     * until the fetches answer; queued readiness listeners remain waiting.
     */
    public void selectedFriendsChanged(List<ContactEntry> selectedFriends)
    {
        lastKnownUserLocations.clear();
        removeLocationlisteners();
        fetchUserLocations();
        addLocationListeners();
    }

    /**
     * True once any statistics message has been received.
     */
    private boolean isDataPresent()
    {
        boolean result = true;

        if(currentStatisticsMessage == null)
        {
            result = false;
        }

        return result;
    }

    /**
     * Returns the map's values view, so later changes to the cache are reflected in it.
     */
    public Collection<LocationSharingEntryData> getLastKnownLocations()
    {
        synchronized (positionUpdateLock)
        {
            return lastKnownUserLocations.values();
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so a later getInstance call creates a new manager.
        instance = null;

        stopLocationSharingTimer();

        removeLocationlisteners();

        // Every queued readiness listener is told the manager failed, with a null message, before
        // the map is emptied.
        for (String key:
                onLocationSharingManagerIsReadyListenerMap.keySet()) {

            for(OnManagerIsReadyListener listener :  onLocationSharingManagerIsReadyListenerMap.get(key)){
                listener.onFailed(null);
            }
            onLocationSharingManagerIsReadyListenerMap.get(key).clear();
        }
        onLocationSharingManagerIsReadyListenerMap.clear();

        onUserLocationChangedListener = null;

        // Otto throws IllegalArgumentException when the object is not registered, which is ignored
        // here.
        try {
            SportlerApplication.bus.unregister(this);
        } catch (IllegalArgumentException e) {
            // ignore error
        }
    }

    /**
     * The remaining lifecycle hooks do nothing; work is driven by sign-in changes and bus
     * messages.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }
}
