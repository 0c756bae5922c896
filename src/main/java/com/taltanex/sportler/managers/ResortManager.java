package com.taltanex.sportler.managers;

import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.events.OnManagerIsReadyListener;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Caches resorts by id after the user signs in, and notifies listeners waiting for the first load.
 */
public class ResortManager implements iLifeCycleElement {

    private static final String TAG = "ResortManager";
    private static ResortManager instance = null;
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final Object lockObject = new Object();
    private final List<OnManagerIsReadyListener> onManagerIsReadyListenerList = new ArrayList<>();
    private Map<String, ResortEntry> idResortInformationMap;
    // The message of the last failed load, null while a load is pending or after one succeeded.
    private String failedLoadMessage = null;

    private ResortManager() {
        SportlerApplication.bus.register(this);
    }

    /**
     * If resorts are already loaded, the listener is called immediately on the caller's thread;
     * if the last load failed and nothing is cached, it is told so at once; otherwise it is queued
     * until the cache is filled, the load fails or the manager is destroyed. Listeners are
     * invoked while lockObject is held.
     */
    public void addOnManagerIsReadyListener(OnManagerIsReadyListener onManagerIsReadyListener) {
        synchronized (lockObject) {
            if (!isInitialized.get() && failedLoadMessage != null) {
                onManagerIsReadyListener.onFailed(failedLoadMessage);
            } else if (!isInitialized.get()) {
                onManagerIsReadyListenerList.add(onManagerIsReadyListener);
            } else {
                onManagerIsReadyListener.onIsReady();
            }
        }
    }

    public static ResortManager getInstance() {
        if (instance == null) {
            instance = new ResortManager();
        }

        return instance;
    }

    //region ------ HELPER FUNCTIONS -----

    private void fetchResortInformation() {
        // Listeners added from now on wait for this load, not for the result of an earlier one.
        synchronized (lockObject) {
            failedLoadMessage = null;
        }

        PersistingManager.getInstance().loadResortList(new iDataCallback<List<ResortEntry>>() {
            @Override
            public void onDataReady(List<ResortEntry> resortEntryList) {
                updateResortInformationCache(resortEntryList);
            }

            @Override
            public void onFailed(String errorMessage) {
                // Waiting listeners are told the load failed, and so is every listener added
                // before the next load, so none waits for resorts that are not coming.
                synchronized (lockObject) {
                    failedLoadMessage = errorMessage;
                    for (OnManagerIsReadyListener onManagerIsReadyListener : onManagerIsReadyListenerList) {
                        onManagerIsReadyListener.onFailed(errorMessage);
                    }
                    onManagerIsReadyListenerList.clear();
                }
            }
        });
    }

    /**
     * Entries are added to the existing map keyed by id: a later entry with the same id replaces
     * the earlier one, and ids missing from the new list are kept. isInitialized is false while
     * the map is being filled.
     */
    private void updateResortInformationCache(List<ResortEntry> resortEntryList) {
        isInitialized.set(false);

        if (idResortInformationMap == null) {
            idResortInformationMap = new HashMap<>();
        }

        for (ResortEntry resortEntry : resortEntryList) {
            idResortInformationMap.put(resortEntry.id, resortEntry);
        }

        // The flag is set before the queue is drained under the lock. A listener added after this
        // point is therefore called directly rather than queued with no later drain.
        isInitialized.set(true);

        synchronized (lockObject) {
            for (OnManagerIsReadyListener onManagerIsReadyListener : onManagerIsReadyListenerList) {
                onManagerIsReadyListener.onIsReady();
            }
            onManagerIsReadyListenerList.clear();
        }
    }

    //endregion

    //region -----  EVENT HANDLERS -----

    public void userAuthenticationStateChanged(boolean isSignedIn, SignInType signInType) {
        // Only sign-in triggers a fetch; signing out leaves the cached resorts in place.
        if (isSignedIn) {
            fetchResortInformation();
        }
    }

    //endregion

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        // Listeners still waiting are told the load failed, with a null message, so none is left
        // waiting.
        synchronized (lockObject) {
            for (OnManagerIsReadyListener onManagerIsReadyListener : onManagerIsReadyListenerList) {
                onManagerIsReadyListener.onFailed(null);
            }
            onManagerIsReadyListenerList.clear();
        }

        SportlerApplication.bus.unregister(this);
        instance = null;
    }

    //--- Data Getters ---

    public Collection<ResortEntry> getResortList() {
        // The field is read once into a local so the null check and the return use the same map.
        // The returned values are a live view of that map, and an empty list is returned before
        // the first load.
        Map<String, ResortEntry> idResortInformationMap = this.idResortInformationMap;
        if (idResortInformationMap != null) {
            return idResortInformationMap.values();
        } else {
            return new ArrayList<>();
        }
    }
}
