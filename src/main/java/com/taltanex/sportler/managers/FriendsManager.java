package com.taltanex.sportler.managers;

import android.util.Pair;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.State;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.events.OnManagerIsReadyListener;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;
import com.taltanex.sportler.tooling.FirebaseUserTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton that caches UserInformation records for the selected friends and the signed-in user.
 * Requests that arrive while the cache is loading are deferred until loading finishes.
 */
public class FriendsManager implements iLifeCycleElement {
    private static final String TAG = FriendsManager.class.getSimpleName();
    private static FriendsManager instance;

    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final Object lockObject = new Object();
    private final List<OnManagerIsReadyListener> onManagerIsReadyListenerList = new ArrayList<>();

    // cached UserInformation records, keyed by user id so they can be looked up when
    // nothing more than the user id is known
    private Map<String, UserInformation> idUserInformationMap = new HashMap<>();

    /**
     * Not synchronized.
     */
    public static FriendsManager getInstance() {
        if (instance == null) {
            instance = new FriendsManager();
        }

        return instance;
    }

    private FriendsManager() {
        SportlerApplication.bus.register(this);
    }

    /**
     * Runs under the lock, so a listener is either queued before the ready notification empties
     * the list or called directly. A listener is never lost between the two.
     */
    public void addOnManagerIsReadyListener(OnManagerIsReadyListener onManagerIsReadyListener) {
        synchronized (lockObject) {
            if (!isInitialized.get()) {
                onManagerIsReadyListenerList.add(onManagerIsReadyListener);
            } else {
                onManagerIsReadyListener.onIsReady();
            }
        }
    }

    private void fetchUserInformation() {
        PersistingManager.getInstance().loadSelectedFriends(new iDataCallback<List<ContactEntry>>() {
            @Override
            public void onDataReady(List<ContactEntry> selectedContacts) {
                updateUserInformationCache(selectedContacts);
            }

            @Override
            public void onFailed(String message) {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(message));
            }
        });
    }

    /**
     * If loading fails, the flag stays false. getUserInformation callers then keep queuing until a
     * later load succeeds or onDestroy fails them.
     */
    private void updateUserInformationCache(List<ContactEntry> selectedFriends) {
        // The caching of the data is done asynchronously so the pending onManagerIsReady listeners
        // are notified inside the callback
        isInitialized.set(false);

        // lets add ourself to the mix...
        addSelf();
        PersistingManager.getInstance().loadUserInformation(selectedFriends, new iDataCallback<List<Pair<ContactEntry, UserInformation>>>() {
            @Override
            public void onDataReady(List<Pair<ContactEntry, UserInformation>> userInformationList) {
                for (Pair<ContactEntry, UserInformation> pair : userInformationList) {

                    ContactEntry contactEntry = pair.first;
                    UserInformation userInformation = pair.second;

                    // After this, the contact id equals the record id, so the check below tests
                    // the key that is put. The first record cached for an id wins, including the
                    // self entry.
                    contactEntry.setId(userInformation.getId());
                    contactEntry.setIsSportlerUser(true);

                    // we don't need to overwrite the already mapped user information record
                    if (!idUserInformationMap.containsKey(contactEntry.getId())) {
                        idUserInformationMap.put(userInformation.getId(), userInformation);
                    }
                }

                // the friends data is ready now
                isInitialized.set(true);
                // now all we need to do is to launch the pending onManagerIsReadyListeners for our clients
                synchronized (lockObject) {
                    // Listeners run while holding the lock. A listener that adds another ready
                    // listener is called directly, because the flag is already true.
                    for (OnManagerIsReadyListener uaListener : onManagerIsReadyListenerList) {
                        uaListener.onIsReady();
                    }
                    onManagerIsReadyListenerList.clear();
                }
            }

            @Override
            public void onFailed(String message) {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(message));
            }
        });
    }

    /**
     * Adds the signed-in user's own record to the cache.
     * If we are not signed in, we have no self
     */
    private void addSelf() {
        // May be null
        FirebaseUser user = FirebaseUserTools.getFirebaseUser();
        // The user is added only while signed in with a current user, and only if that id is not
        // cached yet.
        if (State.UserIsSignedIn.get() && user != null && !idUserInformationMap.containsKey(user.getUid())) {
            UserInformation userInformation;
            try {
                userInformation = FirebaseUserTools.generateUserInformation();
                idUserInformationMap.put(user.getUid(), userInformation);
            } catch (FirebaseUserTools.FirebaseUserMissingException e) {
                // no user to add, so the self entry is skipped
            }
        }
    }

    /**
     * Signing out leaves the cache and the initialized flag unchanged.
     */
    public void userAuthenticationStateChanged(boolean isUserSignedIn, SignInType signInType) {
        if (isUserSignedIn) {
            fetchUserInformation();
        }
    }

    public void selectedFriendsChanged(List<ContactEntry> selectedFriends) {
        updateUserInformationCache(selectedFriends);
    }


    @Override
    public void onDestroy() {
        synchronized (lockObject) {
            for (OnManagerIsReadyListener uaListener : onManagerIsReadyListenerList) {
                // Queued getUserInformation callers receive onFailed with a null message.
                uaListener.onFailed(null);
            }
            onManagerIsReadyListenerList.clear();
        }

        instance = null;
    }

    @Override
    public void onResume() {}

    @Override
    public void onStart() {}

    @Override
    public void onPause() {}

    public void getUserInformation(final String userId, final iDataCallback<UserInformation> onUserInformationRecordReceivedListener) {
        synchronized (lockObject) {
            if (!isInitialized.get()) {
                // we have to wait for the manager to be initialized before loading the user information
                OnManagerIsReadyListener onManagerIsReadyListener = new OnManagerIsReadyListener() {
                    @Override
                    public void onIsReady() {
                        loadSingleFriendUserInformation(userId, onUserInformationRecordReceivedListener);
                    }

                    @Override
                    public void onFailed(String message) {
                        // we pass on the error
                        onUserInformationRecordReceivedListener.onFailed(message);
                    }
                };
                addOnManagerIsReadyListener(onManagerIsReadyListener);
            } else {
                loadSingleFriendUserInformation(userId, onUserInformationRecordReceivedListener);
            }
        }
    }

    private void loadSingleFriendUserInformation(final String userId, final iDataCallback<UserInformation> onUserInformationRecordReceivedListener) {
        // A cached record is delivered synchronously. A miss is fetched, and a null result is not
        // cached, so it is fetched again on the next request.
        if (idUserInformationMap.containsKey(userId)) {
            onUserInformationRecordReceivedListener.onDataReady(idUserInformationMap.get(userId));
        } else {
            PersistingManager.getInstance().loadUserInformation(userId, new iDataCallback<UserInformation>() {
                @Override
                public void onDataReady(UserInformation userInformation) {

                    // null may be returned, it is passed on but not cached
                    if (userInformation != null && !idUserInformationMap.containsKey(userId)) {
                        // we cache the record even if this user is not one of the selected friends
                        idUserInformationMap.put(userId, userInformation);
                    }
                    onUserInformationRecordReceivedListener.onDataReady(userInformation);
                }

                @Override
                public void onFailed(String message) {
                    onUserInformationRecordReceivedListener.onFailed(message);
                }
            });
        }
    }
}
