/*
 * Coordinates the app's managers, each fetched through getInstance: it obtains them in a fixed
 * order and wires their listeners. Track statistics, shared locations and score changes then reach
 * the application bus, the latter two with user information attached, and sign-in, sign-out and
 * friend-selection changes are relayed to the managers. Data requests answer through callbacks;
 * the leaderboard, location and resort ones first wait for the relevant managers to report ready,
 * and the first two count their outstanding lookups atomically. A completed tracking session is
 * validated, kept as a one-shot summary, scored on the leaderboard and cleared. The lifecycle
 * methods start the location logger and destroy the managers.
 */
package com.taltanex.sportler.managers;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.SortedList;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.Configuration;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.State;
import com.taltanex.sportler.loggers.LocationLogger;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.persisting.SQLiteLoggingDataSource;
import com.taltanex.sportler.managers.support.LeaderboardEntry;
import com.taltanex.sportler.managers.support.LeaderboardKey;
import com.taltanex.sportler.managers.support.ScoreStatistics;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackingDataResetMessage;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.HistoryEntryData;
import com.taltanex.sportler.shared.data.LeaderboardEntryData;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.LoggingData;
import com.taltanex.sportler.shared.data.LoggingSummaryEntry;
import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.data.SystemResumeTrackingData;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.events.OnManagerIsReadyListener;
import com.taltanex.sportler.shared.events.OnTrackStatisticsUpdateListener;
import com.taltanex.sportler.shared.events.OnUserLocationChangedListener;
import com.taltanex.sportler.shared.events.OnUserScoreChangedListener;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class ManagerMediator implements iLifeCycleElement {
    private final static String TAG = ManagerMediator.class.getSimpleName();
    /**
     * Set in the constructor and cleared in onDestroy. userLoggedIn and userLoggedOut check it for
     * null, so after destruction they no longer write the sign-in flag, and sign-out no longer
     * notifies the managers.
     */
    private Context context;

    private FriendsManager friendsManager;
    private LeaderboardManager leaderboardManager;

    /**
     * Summary of the last valid tracking session, built in onTrackingSessionCompleted. It is null
     * until then and becomes null again after fetchLoggingSummary or onDestroy, which is what
     * shouldShowLoggingSummary reports.
     */
    private LoggingSummaryEntry loggingSummaryEntry = null;

    private LocationLogger locationLogger;
    private DataManager dataManager;
    private LocationSharingManager locationSharingManager;
    private SnowActivityManager snowActivityManager;
    private ResortManager resortManager;

    /**
     * Acquires the managers in dependency order. The location logger must exist before
     * createDataManager registers the data manager on it, and the friends manager is set before
     * the location sharing and leaderboard listeners that look users up through it.
     */
    public ManagerMediator(Context mContext){
        this.context = mContext;

        this.createLocationLogger();
        this.createDataManager();
        this.createFriendsManager();

        this.createLocationSharingManager();

        this.createLeaderboardManager();

        // The resort manager is created before the snow activity manager, which waits for it.
        this.createResortManager();
        this.createPisteRunManager();
    }

    private void createLocationLogger() {
        this.locationLogger = LocationLogger.getInstance();
    }

    private void createDataManager() {
        this.dataManager = DataManager.getInstance(this.context);
        // Track statistics from the data manager are forwarded to the bus as they arrive; null
        // messages are dropped.
        this.dataManager.setOnTrackStatisticsUpdateListener(new OnTrackStatisticsUpdateListener() {
            @Override
            public void onUpdate(TrackStatisticsMessage message) {
                if (message != null) {
                    SportlerApplication.bus.post(message);
                }
            }
        });

        PersistingManager persistingManager = PersistingManager.getInstance();
        // When a stored unfinished session is within the configured maximum age, its data is
        // loaded and restored before the data manager is registered for location changes, so no
        // new fix reaches it ahead of the resumed log. The load's success and failure branches
        // both register it.
        if (persistingManager.doActiveTrackingSessionExist(this.context, Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME)) {
            final HistoryEntryData activeSessionEntry = persistingManager.getActiveTrackingSession(this.context, Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME);
            if (activeSessionEntry != null) {
                persistingManager.loadTrackingData(this.context, activeSessionEntry.getSessionId(), new iDataCallback<LoggingData>() {
                    @Override
                    public void onDataReady(LoggingData resumedData) {
                        dataManager.resumeActiveTrackingSession(activeSessionEntry, resumedData);
                        locationLogger.addLocationChangeHandler(dataManager);
                    }

                    @Override
                    public void onFailed(String errorText) {
                        // TODO: Handle error loading data for resuming tracking session.
                        locationLogger.addLocationChangeHandler(dataManager);
                    }
                });
            }
        } else {
            // With nothing to resume, the data manager starts receiving location changes at once.
            this.locationLogger.addLocationChangeHandler(this.dataManager);
        }
    }

    private void createFriendsManager() {
        this.friendsManager = FriendsManager.getInstance();
    }

    private void createLocationSharingManager() {
        this.locationSharingManager = LocationSharingManager.getInstance();
        // Filters each shared location before it is posted. Null entries are dropped, and so are
        // updates arriving while sharing is off or while no Firebase user is signed in.
        this.locationSharingManager.setOnUserLocationChangedListener(new OnUserLocationChangedListener() {
            @Override
            public void onUserLocationChanged(final LocationSharingEntryData locationEntry) {
                if(locationEntry == null)
                    return;

                // Ignore location if location sharing is no longer active
                if (!State.getLocationSharingIsActive())
                    return;

                // Ignore location if not signed in
                if (FirebaseUserTools.getFirebaseUser() == null)
                    return;

                // Update UserInformation for user where profile picture and name can be missing.
                if (locationEntry.getId().equals(FirebaseUserTools.getFirebaseUser().getUid())) {
                    // Ignore updates for user if user location sharing is disabled.
                    if (!State.LocationSharingShowSelf.get())
                        return;

                    // The signed-in user's own entry is filled from the current Firebase user
                    // rather than the friends manager, then posted. If the user is gone by the
                    // time the information is generated, the entry is dropped without posting.
                    try {
                        locationEntry.setExtraData(FirebaseUserTools.generateUserInformation());
                        SportlerApplication.bus.post(locationEntry);
                    } catch (FirebaseUserTools.FirebaseUserMissingException userMissingException) {
                        // No Firebase User available.
                    }
                } else {
                    // Other users' entries wait until the friends manager is ready, then get their
                    // user information from it. The entry is posted only when that lookup
                    // succeeds; a failure is only logged.
                    friendsManager.addOnManagerIsReadyListener(new OnManagerIsReadyListener() {
                        @Override
                        public void onIsReady() {
                            friendsManager.getUserInformation(locationEntry.getId(), new iDataCallback<UserInformation>() {
                                @Override
                                public void onDataReady(UserInformation userInformation) {
                                    locationEntry.setExtraData(userInformation);
                                    SportlerApplication.bus.post(locationEntry);
                                }

                                @Override
                                public void onFailed(String error) {
                                    Log.e(TAG, "Could not fetch user information for user location. Error: " + error);
                                }
                            });
                        }

                        @Override
                        public void onFailed(String error) {
                            Log.e(TAG, "Could not fetch user information for user location");
                        }
                    });
                }
            }
        });
    }

    /**
     * Only held for getPisteData, and only while snow activities are switched on. Switched off,
     * the manager is not created, so it never builds lifts and pistes from the loaded resorts.
     */
    private void createPisteRunManager() {
        if (Configuration.APP_SNOW_ACTIVITIES_ENABLED) {
            this.snowActivityManager = SnowActivityManager.getInstance();
        }
    }

    private void createResortManager() {
        this.resortManager = ResortManager.getInstance();
    }

    private void createLeaderboardManager() {
        this.leaderboardManager = LeaderboardManager.getInstance();
        // Each score change is posted only after the friends manager is ready and the scoring
        // user's information has been attached. A failed readiness or lookup leaves the change
        // unposted and unlogged.
        this.leaderboardManager.setOnUserScoreChangedListener(new OnUserScoreChangedListener() {
            @Override
            public void onUserScoreChanged(final LeaderboardEntryData leaderboardEntryData) {
                if (leaderboardEntryData == null)
                    return;

                friendsManager.addOnManagerIsReadyListener(new OnManagerIsReadyListener() {
                    @Override
                    public void onIsReady() {
                        // We know friendsManager is initialized
                        friendsManager.getUserInformation(leaderboardEntryData.getId(), new iDataCallback<UserInformation>() {
                            @Override
                            public void onDataReady(UserInformation userInformation) {
                                leaderboardEntryData.setExtraData(userInformation);
                                SportlerApplication.bus.post(leaderboardEntryData);
                            }

                            @Override
                            public void onFailed(String error) {}
                        });
                    }

                    @Override
                    public void onFailed(String error) {
                    }
                });
            }
        });
    }

    public void getPisteData(iDataCallback<Collection<SnowActivityCompletedMessage>> callback) {
        // The callback runs synchronously on the caller's thread. With snow activities switched
        // off there is no manager, and so no completed activities.
        if (this.snowActivityManager == null) {
            callback.onDataReady(new ArrayList<SnowActivityCompletedMessage>());
            return;
        }

        // A read-only view of the completed activities.
        callback.onDataReady(this.snowActivityManager.getCompletedActivities());
    }

    public LoggingSummaryEntry fetchLoggingSummary() {
        LoggingSummaryEntry result = null;

        try {
            // A clone is returned so the caller holds its own object while the field is cleared
            // below. With no summary the field is null, the call throws NullPointerException, and
            // that case yields null.
            result = (LoggingSummaryEntry) this.loggingSummaryEntry.clone();
        } catch (CloneNotSupportedException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Not able to produce LoggingSummaryEntry: " + e);
        } catch (NullPointerException ne) {
            result = null;
        }

        // Clearing here makes the summary one-shot: a second call returns null and
        // shouldShowLoggingSummary turns false.
        resetLoggingSummary();
        return result;
    }

    private void resetLoggingSummary() {
        this.loggingSummaryEntry = null;
    }

    public boolean shouldShowLoggingSummary() {
        return this.loggingSummaryEntry != null;
    }

    public void onTrackingSessionCompleted() {
        // Both values are read before dataManager.reset further down, which clears the session
        // they describe.
        TrackStatisticsMessage statisticsMessage = this.dataManager.getCurrentStatisticsMessage();
        ArrayList<LogEntry> loggingData = this.dataManager.getCopyOfTrackingData();

        // A session is kept only with statistics, a maximum speed above 0.1 and at least one log
        // entry. A session whose top speed is 0.05 is discarded, and its stored resumable copy is
        // deleted if one exists.
        boolean loggingIsValid = isLoggingValid(statisticsMessage, loggingData);

        if (!loggingIsValid) {
            PersistingManager persistingManager = PersistingManager.getInstance();

            if (persistingManager.doActiveTrackingSessionExist(this.context, Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME)) {
                deleteActiveTrackingSession(persistingManager);
            }
        } else {
            this.loggingSummaryEntry = new LoggingSummaryEntry(statisticsMessage, loggingData);
            // Runs before the reset so that updateLeaderboard still reads this session's
            // statistics.
            updateLeaderboard(LeaderboardManager.LeaderboardPeriodSelection.All, LeaderboardManager.LeaderboardTypeSelection.All);

            // Let's log an event for analytics about session completed.
            long durationInMilliSeconds;
            if (loggingData.size() > 0) {
                // Duration spans the first and last entries' times. With times of 1,000 and 91,500
                // ms it is 90,500 ms, and the division and cast truncate this to 90 seconds.
                durationInMilliSeconds = loggingData.get(loggingData.size() - 1).getTime() - loggingData.get(0).getTime();
            } else {
                durationInMilliSeconds = 0;
            }

            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putLong("length_in_seconds", (long)(durationInMilliSeconds / 1_000.0));
            analyticsBundle.putLong("entry_count", (long)loggingData.size());

            SportlerApplication.firebaseAnalytics.logEvent("tracking_session_completed", analyticsBundle);
        }

        // End logging by clearing out tracking data.
        this.dataManager.reset();

        // Notify listeners that tracking data should be reset.
        this.sendTrackingDataResetMessage();
    }

    /**
     * Looks up the stored session again with the same maximum age and removes it through a newly
     * opened local data source, which is closed afterwards.
     */
    private void deleteActiveTrackingSession(PersistingManager persistingManager) {
        HistoryEntryData incompleteSession = persistingManager.getActiveTrackingSession(this.context, Configuration.APP_TRACKING_SESSION_MAX_AGE_IN_MS_FOR_RESUME);

        SQLiteLoggingDataSource dataSource = new SQLiteLoggingDataSource(this.context);
        dataSource.openRead();
        dataSource.deleteEntry(incompleteSession);
        dataSource.close();
    }

    /**
     * Scores the data manager's current statistics for the chosen period and type; the leaderboard
     * manager does the rest.
     */
    public void updateLeaderboard(final LeaderboardManager.LeaderboardPeriodSelection periodSelection, final LeaderboardManager.LeaderboardTypeSelection typeSelection) {
        TrackStatisticsMessage statisticsMessage = this.dataManager.getCurrentStatisticsMessage();

        this.leaderboardManager.updateLeaderboardWhenTrackingHasCompleted(periodSelection, typeSelection, statisticsMessage);
    }

    private boolean isLoggingValid(TrackStatisticsMessage statisticsMessage, ArrayList<LogEntry> loggingData) {
        // Checked left to right, so a null statistics message short-circuits before its speed is
        // read.
        return statisticsMessage != null && statisticsMessage.getSpeedMax() > 0.1f && !loggingData.isEmpty();
    }

    public void sendTrackingDataResetMessage() {
        // Posted after every completed session, valid or not, and also callable directly to tell
        // listeners to drop their tracking data.
        SportlerApplication.bus.post(new TrackingDataResetMessage());
    }

    public void getTrackingData(iDataCallback<SystemResumeTrackingData> callback) {
        // Answers synchronously on the caller's thread with the data manager's resume snapshot.
        callback.onDataReady(this.dataManager.getSystemResumeTrackingData());
    }

    public void getTrackingStatistics(iDataCallback<TrackStatisticsMessage> callback) {
        // The statistics are recreated in the data manager before the current message is read, and
        // the callback then runs synchronously.
        this.dataManager.recreateStatisticsAsInfoLogEntry();

        callback.onDataReady(this.dataManager.getCurrentStatisticsMessage());
    }

    public void getLocationData(final iDataCallback<Collection<LocationSharingEntryData>> callback) {
        // Delivers the last known shared locations once the friends manager is ready, filling in
        // missing user information first. If the manager fails to get ready, the caller receives a
        // fixed error text instead.
        this.friendsManager.addOnManagerIsReadyListener(new OnManagerIsReadyListener() {
            @Override
            public void onIsReady() {
                final Collection<LocationSharingEntryData> lastKnownLocations = locationSharingManager.getLastKnownLocations();
                // Starts at 1 as a guard held by this loop, so lookups that finish while the loop
                // is still running cannot reach 0 and deliver early. With two entries needing data
                // the count rises to 3; the two lookups and the final decrement below bring it to
                // 0, and whichever comes last delivers exactly once.
                final AtomicInteger pendingLookups = new AtomicInteger(1);

                // Will retrieve extra information about each user Name and profile picture.
                for (final LocationSharingEntryData element : lastKnownLocations) {
                    // Entries that already carry extra data need no lookup and are not counted.
                    if (!element.hasExtraData()) {
                        pendingLookups.incrementAndGet();
                        friendsManager.getUserInformation(element.getId(), new iDataCallback<UserInformation>() {
                            @Override
                            public void onDataReady(UserInformation userInformation) {
                                // Updates the element in the lastKnownLocations list.
                                element.setExtraData(userInformation);
                                if (pendingLookups.decrementAndGet() == 0)
                                    callback.onDataReady(lastKnownLocations);
                            }

                            @Override
                            public void onFailed(String error) {
                                // The element keeps no extra data; the others are still delivered.
                                FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
                                if (pendingLookups.decrementAndGet() == 0)
                                    callback.onDataReady(lastKnownLocations);
                            }
                        });
                    }
                }

                // Delivers once every lookup has finished.
                if (pendingLookups.decrementAndGet() == 0)
                    callback.onDataReady(lastKnownLocations);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed("Friends manager failed to initialize.");
            }
        });
    }

    public void initUserLoginState() {
        // Restores the persisted sign-in flag, false when none is stored, into the shared state
        // before anything below reads it.
        boolean isLoggedIn = SharedPreferencesHelper.readBoolean(this.context, Configuration.SHARED_PREFERENCES_IS_LOGGED_IN, false);
        State.UserIsSignedIn.set(isLoggedIn);

        // Logging user
        FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();
        // Email repair and crash-report tagging need both the stored flag and a live Firebase
        // user; the managers are notified further down in every case.
        if (isLoggedIn && firebaseUser != null) {
            updateUserEmailInFirebaseIfMissing(firebaseUser.getUid());

            String userEmail = "";
            // If the Firebase user is missing, the email stays empty and logCrashlyticsUser skips
            // it.
            try {
                userEmail = FirebaseUserTools.getFirebaseUserEmail();
            } catch (FirebaseUserTools.FirebaseUserMissingException e) {
                e.printStackTrace();
            }

            logCrashlyticsUser(firebaseUser.getUid(), firebaseUser.getDisplayName(), userEmail);
        }

        // Notify application that user sign in state has changed.
        SignInType signInType = isLoggedIn ? SignInType.AlreadySignedIn : SignInType.AlreadySignedOut;
        // Managers hear AlreadySignedIn or AlreadySignedOut here, which tells restored state apart
        // from a fresh sign-in; userLoggedIn reports the type User once migration ends.
        userAuthenticationStateChanged(isLoggedIn, signInType);
    }

    /**
     * Loads the stored profile asynchronously. If its email or email name part is null or empty,
     * the profile is regenerated from the current Firebase user and stored again. Load failures, a
     * missing profile and each repair are recorded in Crashlytics as non-fatal exceptions.
     */
    private void updateUserEmailInFirebaseIfMissing(final String userId) {
        final PersistingManager persistingManager = PersistingManager.getInstance();
        persistingManager.loadUserInformation(userId, new iDataCallback<UserInformation>() {
            @Override
            public void onDataReady(UserInformation storedUser) {

                if (storedUser == null) {
                    String message = "Error updating user email information for user '" + userId + "'. UserInformation could not be loaded.";
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException(message));
                    return;
                }

                boolean emailMissing = storedUser.getEmail() == null || storedUser.getEmail().isEmpty();
                boolean emailNamePartMissing = storedUser.getEmailNamePart() == null || storedUser.getEmailNamePart().isEmpty();

                if (emailMissing || emailNamePartMissing) {
                    try {
                        UserInformation userInformation = FirebaseUserTools.generateUserInformation();

                        if (userInformation != null) {
                            persistingManager.storeUserInformation(userInformation);

                            String message = "User '" + userId + "' had no email information. User updated in Firebase with email '" + userInformation.getEmail() + "'";
                            FirebaseCrashlytics.getInstance().recordException(new SportlerException(message));
                        }
                    } catch (FirebaseUserTools.FirebaseUserMissingException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            @Override
            public void onFailed(String error) {
                // Unable to update user email for user does not prevent us from moving on and using app.
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
            }
        });
    }

    /**
     * Handles a finished sign-in. The shared state switches to signed in at once, while the
     * persisted flag, crash-report tags, profile image and profile storage follow only when a
     * context and a Firebase user exist.
     */
    public void userLoggedIn() {
        FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();

        String userEmail = "";
        try {
            userEmail = FirebaseUserTools.getFirebaseUserEmail();
        } catch (FirebaseUserTools.FirebaseUserMissingException e) {
            // TODO: Consider what should happen if we needed the email but could not get it.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Set before the context check, so the app counts as signed in even when the later steps
        // are skipped.
        State.UserIsSignedIn.set(true);
        State.UserSignInInProgress.set(false);

        if (this.context != null && firebaseUser != null) {
            SharedPreferencesHelper.write(this.context, Configuration.SHARED_PREFERENCES_IS_LOGGED_IN, true);

            logCrashlyticsUser(firebaseUser.getUid(), firebaseUser.getDisplayName(), userEmail);

            PersistingManager persistingManager = PersistingManager.getInstance();

            // Both outcomes of the profile image storage continue to store and migrate the user,
            // so an image failure never keeps sign-in from completing.
            iDataCallback<Uri> dataCallback = new iDataCallback<Uri>() {
                @Override
                public void onDataReady(Uri data) {
                    try {
                        storeAndMigrateUser(FirebaseUserTools.generateUserInformation());
                    } catch (FirebaseUserTools.FirebaseUserMissingException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }

                @Override
                public void onFailed(String error) {
                    // Issue with fetching profile image from Firebase should not trigger an error or prevent
                    // the user from using the app. Let the user continue.
                    try {
                        storeAndMigrateUser(FirebaseUserTools.generateUserInformation());
                    } catch (FirebaseUserTools.FirebaseUserMissingException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            };

            // A user without a photo passes a null URL to the storage call.
            String userProfileImageUrl = firebaseUser.getPhotoUrl() != null ? firebaseUser.getPhotoUrl().toString() : null;
            persistingManager.storeProfileImageInStorage(this.context, firebaseUser.getUid(), userProfileImageUrl, dataCallback);
        }
    }

    /**
     * Stores the profile, then migrates older user information. Only when migration ends, with
     * success or failure, are the managers told of the sign-in with type User.
     */
    private void storeAndMigrateUser(UserInformation userInformation) {
        PersistingManager persistingManager = PersistingManager.getInstance();
        persistingManager.storeUserInformation(userInformation);
        persistingManager.migrateOldUserInformation(userInformation, new iTaskCallback() {
            @Override
            public void onTaskProgress(int currentCount, int maxCount, int percentage) {
                // TODO: What should happen with the progress?
            }

            @Override
            public void onTaskCompleted() {
                userAuthenticationStateChanged(true, SignInType.User);
            }

            @Override
            public void onTaskFailed(String errorMessage) {
                // Errors with migrating user information should not stop the user from progressing.
                Log.e(TAG, errorMessage);
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(errorMessage));
                userAuthenticationStateChanged(true, SignInType.User);
            }
        });
    }

    /**
     * Sets each Crashlytics identifier only when it is non-null and non-empty; the three checks
     * are independent.
     */
    private void logCrashlyticsUser(String uid, String name, String userEmail) {
        if (uid != null && !uid.isEmpty()) {
            FirebaseCrashlytics.getInstance().setUserId(uid);
        }
        if (name != null && !name.isEmpty()) {
            FirebaseCrashlytics.getInstance().setCustomKey("username", name);
        }

        if (userEmail != null && !userEmail.isEmpty()) {
            FirebaseCrashlytics.getInstance().setCustomKey("useremail", userEmail);
        }
    }

    /**
     * The shared state is cleared even without a context, but the flag is written and the managers
     * notified only while one is held.
     */
    public void userLoggedOut(SignInType signInType) {
        State.UserIsSignedIn.set(false);
        State.UserSignInInProgress.set(false);

        if (this.context != null) {
            SharedPreferencesHelper.write(this.context, Configuration.SHARED_PREFERENCES_IS_LOGGED_IN, false);

            userAuthenticationStateChanged(false, signInType);
        }
    }

    /**
     * The snow activity manager is not among those notified, so sign-in state does not reach it
     * through this method.
     */
    private void userAuthenticationStateChanged(boolean isAuthenticated, SignInType signInType) {
        // Managers are notified in the same order everywhere: friends, location sharing,
        // leaderboard, resorts.
        this.friendsManager.userAuthenticationStateChanged(isAuthenticated, signInType);
        this.locationSharingManager.userAuthenticationStateChanged(isAuthenticated, signInType);
        this.leaderboardManager.userAuthenticationStateChanged(isAuthenticated, signInType);
        this.resortManager.userAuthenticationStateChanged(isAuthenticated, signInType);
    }

    /**
     * Persists the selection under the signed-in user's id and passes it on. Without a Firebase
     * user nothing is stored or passed on, and a non-fatal exception is recorded instead.
     */
    public void selectedFriendsChanged(List<ContactEntry> friends) {
        PersistingManager sharedPrefs = PersistingManager.getInstance();

        if (sharedPrefs != null) {

            FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();

            if (firebaseUser != null) {
                // Store list of selected friends
                sharedPrefs.storeSelectedFriends(firebaseUser.getUid(), friends);

                // Notify all managers about list of selected friends
                this.friendsManager.selectedFriendsChanged(friends);
                this.locationSharingManager.selectedFriendsChanged(friends);
                this.leaderboardManager.selectedFriendsChanged(friends);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException("Error updating selected friends. Firebase user is 'null'."));
            }
        }
    }

    /**
     * Builds a leaderboard from the stored friend selection through three nested waits: the
     * selection loads, then the friends manager becomes ready, then the leaderboard manager does.
     * The caller receives the sorted entries with score statistics, or onFailed from a failing
     * step.
     */
    public void requestLeaderboardData(final LeaderboardManager.LeaderboardPeriodSelection periodSelection, final LeaderboardManager.LeaderboardTypeSelection typeSelection, final iDataCallback<Pair<SortedList<LeaderboardEntry>, ScoreStatistics>> callback) {
        // TODO: Handle null values for leaderboard data, by preventing showing them.

        final SortedList<LeaderboardEntry> result = new SortedList<>(LeaderboardEntry.class, new LeaderboardListSorter(typeSelection));
        final ScoreStatistics statistics = new ScoreStatistics();

        PersistingManager.getInstance().loadSelectedFriends(new iDataCallback<List<ContactEntry>>() {
            @Override
            public void onDataReady(final List<ContactEntry> selectedFriends) {
                final FriendsManager friendsManager = FriendsManager.getInstance();
                friendsManager.addOnManagerIsReadyListener(new OnManagerIsReadyListener() {
                    @Override
                    public void onIsReady() {
                        final LeaderboardManager leaderboardManager = LeaderboardManager.getInstance();
                        leaderboardManager.addOnManagerIsReadyListener(new OnManagerIsReadyListener() {
                            @Override
                            public void onIsReady() {
                                // For each selected friend add their score and stats to leaderboard.
                                // The counter tracks outstanding entries; the result is delivered when all have arrived.
                                // Add score and information for current user
                                FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();
                                final AtomicInteger counter = new AtomicInteger(selectedFriends.size() + (firebaseUser != null ? 1 : 0)); // Add 1 for current user only when we add them
                                // With no friends selected and no signed-in user, nothing would
                                // ever decrement the counter, so the empty result is delivered at
                                // once.
                                if (counter.get() == 0) {
                                    callback.onDataReady(new Pair<>(result, statistics));
                                    return;
                                }

                                // With three selected friends and a signed-in user the counter
                                // starts at 4, and the fourth entry to arrive, whichever it is,
                                // delivers the result. Entries can arrive in any order, because
                                // the SortedList orders them on add.
                                if (firebaseUser != null) {
                                    // The signed-in user's own score goes through the same lookup
                                    // as an app-using friend's.
                                    addFriendScore(firebaseUser.getUid(), leaderboardManager, new iDataCallback<LeaderboardEntry>() {
                                        @Override
                                        public void onDataReady(LeaderboardEntry entry) {
                                            result.add(entry);
                                            if (counter.decrementAndGet() == 0) {
                                                callback.onDataReady(new Pair<>(result, statistics));
                                            }
                                        }

                                        @Override
                                        public void onFailed(String error) {
                                            callback.onFailed(error);
                                        }
                                    });
                                }

                                // Add score and information for all selected friends
                                for (ContactEntry contactEntry : selectedFriends) {
                                    // Friends marked as app users get a score lookup; the rest are
                                    // listed from their contact details alone. Both kinds count
                                    // against the counter.
                                    if (contactEntry.getIsSportlerUser()) {
                                        // Adds score information by retrieving user info from UserInformation and
                                        // score information from leaderboardManager.
                                        addFriendScore(contactEntry.getId(), leaderboardManager, new iDataCallback<LeaderboardEntry>() {
                                            @Override
                                            public void onDataReady(LeaderboardEntry entry) {
                                                result.add(entry);
                                                if (counter.decrementAndGet() == 0) {
                                                    callback.onDataReady(new Pair<>(result, statistics));
                                                }
                                            }

                                            @Override
                                            public void onFailed(String error) {
                                                callback.onFailed(error);
                                            }
                                        });
                                    } else {
                                        // Add information for non Sportler users directly
                                        addNonSportlerFriend(contactEntry, new iDataCallback<LeaderboardEntry>() {
                                            @Override
                                            public void onDataReady(LeaderboardEntry entry) {
                                                result.add(entry);
                                                if (counter.decrementAndGet() == 0) {
                                                    callback.onDataReady(new Pair<>(result, statistics));
                                                }
                                            }

                                            @Override
                                            public void onFailed(String error) {
                                                callback.onFailed(error);
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void onFailed(String error) {
                                callback.onFailed(error);
                            }
                        });
                    }

                    @Override
                    public void onFailed(String error) {
                        callback.onFailed(null);
                    }

                    // Builds an unscored, non-app entry from the device contact, with no id and
                    // null speed, altitude and distance. The callback runs synchronously, with
                    // onFailed when reading the contact throws.
                    private void addNonSportlerFriend(ContactEntry contactEntry, iDataCallback<LeaderboardEntry> nonSportlerFriendCallback) {
                        try {
                            // Long.MIN_VALUE marks a photo id that is absent or not a number, so a
                            // parsing failure only leaves the entry without a picture.
                            long correctPhotoID = Long.MIN_VALUE;
                            try {
                                correctPhotoID = contactEntry.getPhotoId() != null ? Long.parseLong(contactEntry.getPhotoId()) : Long.MIN_VALUE;
                            } catch (NumberFormatException e) {}

                            String photoUri = null;
                            if (correctPhotoID != Long.MIN_VALUE) {
                                // A photo id of 42 becomes the contacts data content URI with 42
                                // appended as its last path segment.
                                photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, correctPhotoID).toString();
                            }

                            LeaderboardEntry entry = new LeaderboardEntry(null, contactEntry.getDisplayName(), contactEntry.getEmail(), photoUri, false, false,
                                    null, null, null);
                            nonSportlerFriendCallback.onDataReady(entry);
                        } catch (Exception e) {
                            // Avoid app crashing if ContactEntries has null values.
                            FirebaseCrashlytics.getInstance().recordException(e);

                            Log.e(TAG, e.getMessage());
                            Log.e(TAG, "ContactEntry DisplayName: " + contactEntry.getDisplayName());
                            Log.e(TAG, "ContactEntry PhotoID: " + contactEntry.getPhotoId());
                            e.printStackTrace();
                            nonSportlerFriendCallback.onFailed(e.getMessage());
                        }
                    }

                    // Reads the user's profile from the friends manager, then takes three
                    // leaderboard values for the same user and period, one for each type, to build
                    // a scored app-user entry.
                    private void addFriendScore(final String userId, final LeaderboardManager leaderboardManager, final iDataCallback<LeaderboardEntry> sportlerFriendCallback) {
                        friendsManager.getUserInformation(userId, new iDataCallback<UserInformation>() {
                            @Override
                            public void onDataReady(UserInformation userInformation) {
                                if (userInformation == null) {
                                    // Pass null on when no user information is available.
                                    sportlerFriendCallback.onDataReady(null);
                                } else {
                                    LeaderboardEntryData leaderboardAltitudeData = leaderboardManager.getLeaderboardData(new LeaderboardKey(userId, periodSelection, LeaderboardManager.LeaderboardTypeSelection.Altitude));
                                    Double altitude = leaderboardAltitudeData != null ? leaderboardAltitudeData.getValue() : null;

                                    LeaderboardEntryData leaderboardDistanceData = leaderboardManager.getLeaderboardData(new LeaderboardKey(userId, periodSelection, LeaderboardManager.LeaderboardTypeSelection.Distance));
                                    Double distance = leaderboardDistanceData != null ? leaderboardDistanceData.getValue() : null;

                                    LeaderboardEntryData leaderboardSpeedData = leaderboardManager.getLeaderboardData(new LeaderboardKey(userId, periodSelection, LeaderboardManager.LeaderboardTypeSelection.Speed));
                                    Double speed = leaderboardSpeedData != null ? leaderboardSpeedData.getValue() : null;


                                    // An entry counts as scored in the period when any of the
                                    // three values is above zero. With altitude null, distance 0.0
                                    // and speed 12.5 it is scored; with all three null or zero it
                                    // sorts among the unscored users.
                                    LeaderboardEntry entry = new LeaderboardEntry(userId, userInformation.getName(), userInformation.getEmail(), userInformation.getPhotoUri(), true,
                                            (altitude != null && altitude > 0.0) || (distance != null && distance > 0.0) || (speed != null && speed > 0.0), speed, altitude, distance);

                                    // Keep track of max and totals across all entries in the leaderboard.
                                    if (altitude != null && altitude > statistics.maxAltitude)
                                        statistics.maxAltitude = altitude;

                                    // Null values leave the statistics untouched, so a user
                                    // without a value cannot lower or reset a maximum.
                                    if (speed != null && speed > statistics.maxSpeed)
                                        statistics.maxSpeed = speed;

                                    if (distance != null && distance > statistics.totalDistance)
                                        statistics.totalDistance = distance;

                                    sportlerFriendCallback.onDataReady(entry);
                                }
                            }

                            @Override
                            public void onFailed(String error) {
                                sportlerFriendCallback.onFailed(error);
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        });
    }

    /**
     * Collects the cached resorts into a list sorted by name once the resort manager is ready.
     */
    public void requestResortData(final iDataCallback<SortedList<ResortEntry>> callback) {
        final SortedList<ResortEntry> result = new SortedList<>(ResortEntry.class, new SortedList.Callback<ResortEntry>() {
            @Override
            public int compare(ResortEntry resortEntry, ResortEntry t1) {
                // TODO: Add support for more advanced sorting, instead of simply sorting name.
                if (resortEntry == null && t1 == null)
                    return 0;
                // Null entries and entries without a name sort after named ones, so an unnamed
                // resort appears at the end of the list.
                if (resortEntry == null)
                    return 1;
                if (t1 == null)
                    return -1;

                if (resortEntry.name == null && t1.name == null)
                    return 0;
                if (resortEntry.name == null)
                    return 1;
                if (t1.name == null)
                    return -1;

                // Plain String ordering by character code, so for example every uppercase initial
                // sorts before any lowercase one.
                return resortEntry.name.compareTo(t1.name);
            }

            @Override
            public void onInserted(int i, int i1) {

            }

            @Override
            public void onRemoved(int i, int i1) {

            }

            @Override
            public void onMoved(int i, int i1) {

            }

            @Override
            public void onChanged(int i, int i1) {

            }

            @Override
            public boolean areContentsTheSame(ResortEntry resortEntry, ResortEntry t1) {
                // Contents are never reported as the same, so an item replaced during insertion
                // always counts as changed; the change callbacks above are empty, so nothing
                // observes it.
                return false;
            }

            @Override
            public boolean areItemsTheSame(ResortEntry resortEntry, ResortEntry t1) {
                if (resortEntry == null || t1 == null)
                    return false;
                // Resorts with the same name count as one item, so when two compare equal the
                // SortedList keeps a single entry for them.
                return resortEntry.name != null && resortEntry.name.equals(t1.name);
            }
        });

        // Resorts are loaded only after sign-in. Signed out with nothing cached, the resort
        // manager would never become ready, so the request fails at once instead of waiting.
        final ResortManager resortManager = this.resortManager;
        if (!State.UserIsSignedIn.get() && resortManager.getResortList().isEmpty()) {
            callback.onFailed("Resorts are not loaded while signed out.");
            return;
        }

        // Waits for the first load, then hands over every cached resort in name order.
        resortManager.addOnManagerIsReadyListener(new OnManagerIsReadyListener() {
            @Override
            public void onIsReady() {
                result.addAll(resortManager.getResortList());
                callback.onDataReady(result);
            }

            @Override
            public void onFailed(String error) {
                callback.onFailed(error);
            }
        });
    }

    @Override
    public void onStart() {
        // Start getting location changes
        this.initLocationLogger(this.context);
    }

    @Override
    public void onPause() {}

    @Override
    public void onResume() {}

    /**
     * Also callable directly with another context; onStart passes the stored one.
     */
    public void initLocationLogger(Context context) {
        this.locationLogger.initLocation(context);
    }

    @Override
    public void onDestroy() {
        // Cleared first, so that sign-in calls made after destruction skip their context-dependent
        // steps.
        this.context = null;

        resetLoggingSummary();

        this.locationLogger.onDestroy();
        this.dataManager.onDestroy();
        this.friendsManager.onDestroy();
        this.locationSharingManager.onDestroy();
        this.leaderboardManager.onDestroy();
        this.resortManager.onDestroy();
        // The snow activity manager exists only when snow activities are enabled, hence the null
        // check.
        if (this.snowActivityManager != null)
            this.snowActivityManager.onDestroy();
    }

    /**
     * Sorting callback for leaderboard entries stored in a SortedList.
     * Sportler users with a score come first, ordered descending by the selected value,
     * followed by Sportler users without a score and then non-Sportler users, each ordered by name.
     */
    private class LeaderboardListSorter extends SortedList.Callback<LeaderboardEntry> {
        /**
         * Chosen per request; it decides which value ranks the users who have scores.
         */
        private final LeaderboardManager.LeaderboardTypeSelection typeSelection;

        LeaderboardListSorter(LeaderboardManager.LeaderboardTypeSelection typeSelection) {
            this.typeSelection = typeSelection;
        }

        @Override
        public int compare(LeaderboardEntry o1, LeaderboardEntry o2) {
            // Null entries sort after all others.
            if (o1 == null && o2 == null)
                return 0;

            if (o1 == null)
                return 1;

            if (o2 == null)
                return -1;

            // Non-Sportler users are all placed in the bottom ordered by name.
            if (!o1.isSportlerUser && !o2.isSportlerUser) {
                // An entry without a name falls back to its email, so a contact with only an email
                // still sorts alphabetically among the names.
                String o1Name = o1.name != null ? o1.name : o1.email;
                String o2Name = o2.name != null ? o2.name : o2.email;
                return o1Name.compareTo(o2Name);
            }

            // Sorting o1 and o2 based on following categories: Sportler and non-Sportler
            if (!o1.isSportlerUser)
                return 1;

            if (!o2.isSportlerUser)
                return -1;

            // Sorting o1 and o2 based on following categories: Sportler with score within period and
            // Sportler without score. Prioritize Sportler users with score.
            if (!o1.hasScoreWithinRelevantPeriod && !o2.hasScoreWithinRelevantPeriod) {
                String o1Name = o1.name != null ? o1.name : o1.email;
                String o2Name = o2.name != null ? o2.name : o2.email;
                return o1Name.compareTo(o2Name);
            }

            if (!o1.hasScoreWithinRelevantPeriod)
                return 1;

            if (!o2.hasScoreWithinRelevantPeriod)
                return -1;

            // Now we know that both o1 and o2 is Sportler users with score within relevant period.
            Double o1TypeSelectionValue = null;
            Double o2TypeSelectionValue = null;

            // For the All selection none of the cases match, both values stay null, and any two
            // scored users compare equal.
            switch (this.typeSelection) {
                case Distance:
                    o1TypeSelectionValue = o1.totalDistance;
                    o2TypeSelectionValue = o2.totalDistance;
                    break;

                case Altitude:
                    o1TypeSelectionValue = o1.maxAltitude;
                    o2TypeSelectionValue = o2.maxAltitude;
                    break;

                case Speed:
                    o1TypeSelectionValue = o1.maxSpeed;
                    o2TypeSelectionValue = o2.maxSpeed;
                    break;
            }

            // Both o1 and o2 value was missing, and are hence equal.
            if (o1TypeSelectionValue == null && o2TypeSelectionValue == null)
                return 0;

            // A user without a value for the selected type sorts after users with one. Among
            // values, the arguments of the final comparison are swapped for descending order:
            // speeds 30 and 20 give Double.compare(20, 30), which is negative, so the user with 30
            // comes first.
            if (o1TypeSelectionValue == null)
                return 1;

            if (o2TypeSelectionValue == null)
                return -1;

            // 'compare' will organize users in descending order based on selected value for each user.
            return Double.compare(o2TypeSelectionValue, o1TypeSelectionValue);
        }

        @Override
        public void onInserted(int i, int i1) {

        }

        @Override
        public void onRemoved(int i, int i1) {

        }

        @Override
        public void onMoved(int i, int i1) {

        }

        @Override
        public void onChanged(int i, int i1) {

        }

        @Override
        public boolean areContentsTheSame(LeaderboardEntry oldItem, LeaderboardEntry newItem) {
            // Contents are never reported as the same, so SortedList treats a re-added entry as
            // changed; nothing listens, since the change callbacks are empty.
            return false;
        }

        @Override
        public boolean areItemsTheSame(LeaderboardEntry item1, LeaderboardEntry item2) {
            // Identity is the email address. Entries without one, such as contacts lacking an
            // email, never match another entry, so each of them is kept.
            if (item1 == null || item2 == null || item1.email == null || item2.email == null)
                return false;

            return item1.email.equals(item2.email);
        }
    }
}
