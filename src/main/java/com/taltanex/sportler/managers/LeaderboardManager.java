/*
 * Keeps an in-memory leaderboard of the best day and week scores for altitude, distance and speed,
 * for the signed-in user and the selected friends, and sends the user's entries to storage through
 * PersistingManager. Sign-in state drives it: on sign-in it builds the user's six keys, fetches
 * every entry, subscribes to friends' entries and starts a periodic timer, and on sign-out it
 * drops the subscriptions and stops the timer. Tracking statistics from the event bus update the
 * cache at once and raise per-key flags, which the timer task clears on the main thread by
 * uploading those entries. Readiness waits for a counter of outstanding fetches to reach zero;
 * listeners added before then are queued and called together.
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
import com.taltanex.sportler.managers.support.LeaderboardKey;
import com.taltanex.sportler.shared.busmessages.ui.ConfigurationChangedMessage;
import com.taltanex.sportler.shared.busmessages.ui.StateChangedMessage;
import com.taltanex.sportler.shared.busmessages.ui.TrackStatisticsMessage;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.LeaderboardEntryData;
import com.taltanex.sportler.shared.data.LogEntryType;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.enums.SignInType;
import com.taltanex.sportler.shared.events.OnManagerIsReadyListener;
import com.taltanex.sportler.shared.events.OnUserScoreChangedListener;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.UnitType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Singleton reached through getInstance; the constructor registers it on the application bus, and
 * onDestroy unregisters it and clears the static instance, so a later getInstance builds a fresh
 * one.
 */
public class LeaderboardManager implements iLifeCycleElement
{
    private static final String TAG = "LeaderboardManager";
    private static LeaderboardManager instance;
    /**
     * Number of fetchLeaderboard requests still awaiting an answer; it is raised before each
     * request and lowered in both the success and the failure callback, and readiness is declared
     * when it returns to zero.
     */
    private final AtomicInteger activeFetchCalls = new AtomicInteger(0);
    /**
     * Set when the outstanding fetch count drops to zero and cleared again by
     * selectedFriendsChanged; while false, getLeaderboardData returns null and ready listeners are
     * queued instead of called.
     */
    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    /**
     * Listeners waiting for readiness; they are called once and the list cleared when fetching
     * completes, or each gets onFailed(null) in onDestroy.
     */
    private final List<OnManagerIsReadyListener> onManagerIsReadyListenerList = new ArrayList<>();
    /**
     * Best known entry per user, period and type key, holding the user's own keys and friends'
     * keys alike; an entry is only replaced when the new one isBetterScoreThan the stored one.
     */
    private final Map<LeaderboardKey, LeaderboardEntryData> leaderboard = new HashMap<>();
    /**
     * Keys with a live subscription in PersistingManager, guarded by the lock below, so each key
     * is subscribed at most once and every subscription can be removed later.
     */
    private final List<LeaderboardKey> activeListenerKeyList = new ArrayList<>();
    private final Object activeListenerKeyList_LOCK = new Object();
    /**
     * The signed-in user's own keys, built on sign-in; while a key is null the matching check in
     * handleMessage is skipped.
     */
    private LeaderboardKey keyAltitudeDay = null;
    private LeaderboardKey keyDistanceDay = null;
    private LeaderboardKey keySpeedDay = null;
    private LeaderboardKey keyAltitudeWeek = null;
    private LeaderboardKey keyDistanceWeek = null;
    private LeaderboardKey keySpeedWeek = null;
    /**
     * Periodic upload timer; start replaces it and stop cancels it and sets it to null, both under
     * the lock below.
     */
    private Timer leaderboardUpdateTimer;
    private final Object leaderboardUpdateTimer_LOCK = new Object();
    /**
     * Per-key upload flags: raised when a tracking message beats the cached value for that period
     * and type, and cleared by the timer task after it sends that entry.
     */
    private boolean doOnlineUpdateAltitudeDay = false;
    private boolean doOnlineUpdateDistanceDay = false;
    private boolean doOnlineUpdateSpeedDay = false;
    private boolean doOnlineUpdateAltitudeWeek = false;
    private boolean doOnlineUpdateDistanceWeek = false;
    private boolean doOnlineUpdateSpeedWeek = false;
    /**
     * True only after sign-in setup succeeded and until sign-out teardown; it gates handleMessage
     * and keeps a repeated sign-in report from running setup twice.
     */
    private boolean isActive = false;
    /**
     * Latest tracking message; the timer builds its uploads from this message, not from the
     * message that raised each flag.
     */
    private TrackStatisticsMessage currentStatisticsMessage;

    private LeaderboardManager()
    {
        // register to the event bus
        SportlerApplication.bus.register(this);

        // An instance created while a user is already signed in becomes active here without
        // waiting for userAuthenticationStateChanged.
        checkLoginStateChange(State.UserIsSignedIn.get());
    }

    /**
     * Type and period selections; All is expanded only by
     * updateLeaderboardWhenTrackingHasCompleted, and createLeaderboardEntryData throws for an All
     * type.
     */
    public enum LeaderboardTypeSelection
    {All,Speed, Altitude, Distance,}
    public enum LeaderboardPeriodSelection
    {All,Day, Week,}

    /**
     * Calls the listener at once when ready; otherwise it waits in the list until the last fetch
     * answers.
     */
    public void addOnManagerIsReadyListener(OnManagerIsReadyListener onManagerIsReadyListener) {
        if (!isInitialized.get()) {
            onManagerIsReadyListenerList.add(onManagerIsReadyListener);
        }
        else {
            onManagerIsReadyListener.onIsReady();
        }
    }

    private OnUserScoreChangedListener onUserScoreChangedListener;
    public void setOnUserScoreChangedListener(OnUserScoreChangedListener onUserScoreChangedListener)
    {
        this.onUserScoreChangedListener = onUserScoreChangedListener;
    }

    /**
     * Returns null both before readiness and for an unknown key. While fetches are pending, the
     * check methods therefore see every entry as missing and build a new one, and
     * updateLocalLeaderboardCache then keeps it only if the key is absent or the new entry is
     * better.
     */
    public LeaderboardEntryData getLeaderboardData(LeaderboardKey leaderboardKey) {
        if (!isInitialized.get())
            return null;

        return leaderboard.get(leaderboardKey);
    }

    /**
     * singleton
     */
    public static LeaderboardManager getInstance()
    {
        // Created lazily on first use.
        if (instance == null)
            instance = new LeaderboardManager();

        return instance;
    }

    /**
     * Acts only on a change: signing in while inactive runs the full setup, signing out while
     * active tears down subscriptions and the timer, and reporting the same state again does
     * nothing.
     */
    private void checkLoginStateChange(boolean userIsSignedIn) {
        // if the user is not signed in, the leaderboard is not active
        // if the user is signed in, the leaderboard may or may not be active

        if (userIsSignedIn && !isActive) {
            UserInformation user = null;
            try
            {
                // Throws FirebaseUserMissingException when no user can be built; the remaining
                // steps are skipped and isActive stays false, so a later sign-in report tries
                // again.
                user = FirebaseUserTools.generateUserInformation();
                createUserLocalKeys(user);
                fetchLeaderboards();
                addLeaderboardListeners();
                // Stopping first keeps a single timer even if one is left from an earlier start.
                stopLeaderboardLiveUpdateTimer();
                startLeaderboardLiveUpdateTimer();

                isActive = true;
            }
            catch (FirebaseUserTools.FirebaseUserMissingException e) {
                // no signed-in user available, the leaderboard stays inactive
            }
        }
        if (!userIsSignedIn && isActive) {
            removeLeaderboardListeners();
            stopLeaderboardLiveUpdateTimer();

            isActive = false;
        }
    }

    /**
     * Bus handler for statistics; ignores them while inactive and for any log type other than
     * Tracking, stores the message for the timer, then compares each metric with the cached day
     * and week entries.
     */
    @Subscribe
    public void handleMessage(TrackStatisticsMessage message)
    {
        if (!isActive)
            return;

        if (message.getLogType() != LogEntryType.Tracking)
            return;

        currentStatisticsMessage = message;

        checkForLocalAltitudeUpdate(message);
        checkForLocalDistanceUpdate(message);
        checkForLocalSpeedUpdate(message);
    }

    /**
     * Compares the message's maximum speed with the cached day and week speed entries. Example:
     * cached 30.0 and message maximum 32.5 raise the flag and cache a new entry; a maximum of
     * exactly 30.0 does nothing because the test is strictly greater.
     */
    private void checkForLocalSpeedUpdate(TrackStatisticsMessage message) {

        if (keySpeedDay != null)
        {
            LeaderboardEntryData leaderboardEntryData = getLeaderboardData(keySpeedDay);
            if (leaderboardEntryData == null || (message.getSpeedMax() > leaderboardEntryData.getValue()))
            {
                doOnlineUpdateSpeedDay = true;
                leaderboardEntryData = createLeaderboardEntryData(keySpeedDay, message);
                updateLocalLeaderboardCache(keySpeedDay, leaderboardEntryData);
            }
        }
        if (keySpeedWeek != null)
        {
            LeaderboardEntryData leaderboardEntryData = getLeaderboardData(keySpeedWeek);
            if (leaderboardEntryData == null || (message.getSpeedMax() > leaderboardEntryData.getValue()))
            {
                doOnlineUpdateSpeedWeek = true;
                leaderboardEntryData = createLeaderboardEntryData(keySpeedWeek, message);
                updateLocalLeaderboardCache(keySpeedWeek, leaderboardEntryData);
            }
        }
    }

    /**
     * Same rule with the message's total distance. Example: cached day distance 4.2 and total 5.0
     * raise the day flag and store a new entry built from this message.
     */
    private void checkForLocalDistanceUpdate(TrackStatisticsMessage message) {

        if (keyDistanceDay != null)
        {
            LeaderboardEntryData leaderboardEntryData = getLeaderboardData(keyDistanceDay);
            if (leaderboardEntryData == null || (message.getDistanceTotal() > leaderboardEntryData.getValue()))
            {
                doOnlineUpdateDistanceDay = true;
                leaderboardEntryData = createLeaderboardEntryData(keyDistanceDay, message);
                updateLocalLeaderboardCache(keyDistanceDay, leaderboardEntryData);
            }
        }
        if (keyDistanceWeek != null)
        {
            LeaderboardEntryData leaderboardEntryData = getLeaderboardData(keyDistanceWeek);
            if (leaderboardEntryData == null || (message.getDistanceTotal() > leaderboardEntryData.getValue()))
            {
                doOnlineUpdateDistanceWeek = true;
                leaderboardEntryData = createLeaderboardEntryData(keyDistanceWeek, message);
                updateLocalLeaderboardCache(keyDistanceWeek, leaderboardEntryData);
            }
        }
    }

    /**
     * Same rule with the message's maximum altitude for the day and week keys.
     */
    private void checkForLocalAltitudeUpdate(TrackStatisticsMessage message) {

        if (keyAltitudeDay != null)
        {
            LeaderboardEntryData leaderboardEntryData = getLeaderboardData(keyAltitudeDay);
            if (leaderboardEntryData == null || (message.getAltitudeMax() > leaderboardEntryData.getValue()))
            {
                doOnlineUpdateAltitudeDay = true;
                leaderboardEntryData = createLeaderboardEntryData(keyAltitudeDay, message);
                updateLocalLeaderboardCache(keyAltitudeDay, leaderboardEntryData);
            }
        }
        if (keyAltitudeWeek != null)
        {
            LeaderboardEntryData leaderboardEntryData = getLeaderboardData(keyAltitudeWeek);
            if (leaderboardEntryData == null || (message.getAltitudeMax() > leaderboardEntryData.getValue()))
            {
                doOnlineUpdateAltitudeWeek = true;
                leaderboardEntryData = createLeaderboardEntryData(keyAltitudeWeek, message);
                updateLocalLeaderboardCache(keyAltitudeWeek, leaderboardEntryData);
            }
        }
    }

    /**
     * Restarts the timer when the update interval setting changes, since the interval is only read
     * when the timer is scheduled; nothing happens while live update is off.
     */
    @Subscribe
    public void getMessage(ConfigurationChangedMessage message)
    {
        if (!State.getLeaderboardLiveUpdateIsActive())
            return;

        switch(message.configurationElement)
        {
            case LeaderboardUpdateTimerInterval:
                stopLeaderboardLiveUpdateTimer();
                startLeaderboardLiveUpdateTimer();
                break;
            default:
                break;
        }
    }

    /**
     * Restarts the timer when the live-update switch really flips; start returns early when the
     * switch is off, so stop plus start leaves the timer stopped on disable and running on enable.
     */
    @Subscribe
    public void getMessage(StateChangedMessage message)
    {
        switch (message.stateElement)
        {
            case LeaderboardLiveUpdateIsActive:
                // Old and new values arrive boxed as Boolean; an unchanged value leaves the
                // running timer alone.
                if (((Boolean)message.oldValue).booleanValue() == ((Boolean)message.newValue).booleanValue())
                    break;

                stopLeaderboardLiveUpdateTimer();
                startLeaderboardLiveUpdateTimer();
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------------
    // Firebase Listener
    // ------------------------------------------------------------------------

    public void userAuthenticationStateChanged(boolean userIsSignedIn, SignInType signInType) {
        // Only the signed-in flag decides the outcome.
        checkLoginStateChange(userIsSignedIn);
    }

    public void selectedFriendsChanged(List<ContactEntry> friendList)
    {
        // Marks the manager not ready, so getLeaderboardData returns null and new ready listeners
        // queue until the refetch below completes; the cache itself is kept.
        isInitialized.set(false);

        removeLeaderboardListeners();
        fetchLeaderboards();
        addLeaderboardListeners();
    }

    // ------------------------------------------------------------------------
    // Create Local Keys
    // ------------------------------------------------------------------------

    private void createUserLocalKeys(UserInformation user)
    {
        // One key per period (Day, Week) and type (Altitude, Distance, Speed); All never appears
        // in a stored key.
        this.keyAltitudeDay = new LeaderboardKey(user.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Altitude);
        this.keyDistanceDay = new LeaderboardKey(user.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Distance);
        this.keySpeedDay = new LeaderboardKey(user.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Speed);
        this.keyAltitudeWeek = new LeaderboardKey(user.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Altitude);
        this.keyDistanceWeek = new LeaderboardKey(user.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Distance);
        this.keySpeedWeek = new LeaderboardKey(user.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Speed);
    }

    // ------------------------------------------------------------------------
    // Fetch Leaderboards
    // ------------------------------------------------------------------------

    private void fetchLeaderboards()
    {
        // Loads the selected friends, then their user information, then issues one fetch per key:
        // six for the user plus six per friend, so three friends give 24 fetches. A failure in
        // either load step is sent to Crashlytics and no fetch starts, so readiness is not
        // reached.
        PersistingManager persistingManager = PersistingManager.getInstance();

        persistingManager.loadSelectedFriends(new iDataCallback<List<ContactEntry>>()
        {
            @Override
            public void onDataReady(List<ContactEntry> friendList)
            {
                persistingManager.loadUserInformation(friendList, new iDataCallback<List<Pair<ContactEntry,UserInformation>>>()
                {
                    @Override
                    public void onDataReady(List<Pair<ContactEntry,UserInformation>> friendList)
                    {
                        // Without a Firebase user only the friends' entries are fetched.
                        FirebaseUser user = FirebaseUserTools.getFirebaseUser();

                        // fetch for user
                        if (user != null)
                        {
                            String userId = user.getUid();
                            fetchLeaderboards(new LeaderboardKey(userId,LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Altitude));
                            fetchLeaderboards(new LeaderboardKey(userId,LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Distance));
                            fetchLeaderboards(new LeaderboardKey(userId,LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Speed));
                            fetchLeaderboards(new LeaderboardKey(userId,LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Altitude));
                            fetchLeaderboards(new LeaderboardKey(userId,LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Distance));
                            fetchLeaderboards(new LeaderboardKey(userId,LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Speed));
                        }

                        // fetch for friends
                        for (Pair<ContactEntry,UserInformation> friend : friendList)
                        {
                            // The friend's UserInformation id keys every fetch for that friend.
                            UserInformation userInformation = friend.second;
                            fetchLeaderboards(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Altitude));
                            fetchLeaderboards(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Distance));
                            fetchLeaderboards(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Speed));
                            fetchLeaderboards(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Altitude));
                            fetchLeaderboards(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Distance));
                            fetchLeaderboards(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Speed));
                        }
                    }

                    @Override
                    public void onFailed(String error)
                    {
                        FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
                    }
                });
            }

            @Override
            public void onFailed(String error)
            {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
            }
        });
    }

    /**
     * Raises the counter before the request so the count already covers it when the callback runs;
     * success and failure both run the completion check.
     */
    private void fetchLeaderboards(final LeaderboardKey key)
    {
        this.activeFetchCalls.incrementAndGet();
        PersistingManager persistingManager = PersistingManager.getInstance();
        persistingManager.fetchLeaderboard(key, new iDataCallback<LeaderboardEntryData>()
        {
            @Override
            public void onDataReady(LeaderboardEntryData leaderboardEntryData)
            {
                // A fetched entry passes the same better-score rule as live data, so a better
                // local entry already in the cache is kept.
                updateLocalLeaderboardCache(key, leaderboardEntryData);

                checkIfFetchHasCompleted();
            }

            @Override
            public void onFailed(String error)
            {
                checkIfFetchHasCompleted();
            }

            // When the last outstanding fetch answers, marks the manager ready, calls the queued
            // listeners in order and clears the list so each runs only once.
            private void checkIfFetchHasCompleted()
            {
                if (activeFetchCalls.decrementAndGet() == 0)
                {
                    isInitialized.set(true);

                    for (OnManagerIsReadyListener onManagerIsReadyListener : onManagerIsReadyListenerList)
                        onManagerIsReadyListener.onIsReady();

                    onManagerIsReadyListenerList.clear();
                }
            }
        });
    }

    // ------------------------------------------------------------------------
    // Update Leaderboard
    // ------------------------------------------------------------------------

    public void updateLeaderboardWhenTrackingHasCompleted(LeaderboardPeriodSelection period, LeaderboardTypeSelection type, TrackStatisticsMessage statisticUpdate)
    {
        // don't make any changes when no statistic update exists
        if (statisticUpdate == null)
            return;

        // don't make any changes when no user is signed in
        if (!State.UserIsSignedIn.get())
            return;

        // "all" is interpreted as multiple calls to recursively call leaderboards for explicit periods and types
        if (period == LeaderboardPeriodSelection.All)
        {
            // Period All expands to Day and Week, each of which may expand a type of All in turn;
            // period All with type All ends in 2 × 3 = 6 direct updates.
            updateLeaderboardWhenTrackingHasCompleted(LeaderboardPeriodSelection.Day, type, statisticUpdate);
            updateLeaderboardWhenTrackingHasCompleted(LeaderboardPeriodSelection.Week, type, statisticUpdate);
            return;
        }

        if (type == LeaderboardTypeSelection.All)
        {
            updateLeaderboardWhenTrackingHasCompleted(period, LeaderboardTypeSelection.Altitude, statisticUpdate);
            updateLeaderboardWhenTrackingHasCompleted(period, LeaderboardTypeSelection.Distance, statisticUpdate);
            updateLeaderboardWhenTrackingHasCompleted(period, LeaderboardTypeSelection.Speed, statisticUpdate);
            return;
        }

        // update the leaderboard
        FirebaseUser user = FirebaseUserTools.getFirebaseUser();
        if (user != null)
        {
            // The entry is sent to storage whether or not it beats the cached one.
            LeaderboardKey leaderboardKey = new LeaderboardKey(user.getUid(), period, type);
            updateLeaderboard(leaderboardKey, statisticUpdate);
        }
    }

    /**
     * Runs on the main thread from the timer's posted runnable and uses the latest stored message,
     * so all flagged keys in one tick are built from the same snapshot; returns when no message
     * has been stored yet.
     */
    private void updateLeaderboardFromTimerThread(LeaderboardKey key)
    {
        TrackStatisticsMessage statisticUpdate = currentStatisticsMessage;

        if (statisticUpdate==null)
            return;

        // update the leaderboard
        updateLeaderboard(key, statisticUpdate);
    }

    /**
     * Builds the entry, merges it into the cache, then hands it to
     * PersistingManager.updateLeaderboard; the write does not depend on the cache accepting the
     * entry.
     */
    private void updateLeaderboard(final LeaderboardKey key,final TrackStatisticsMessage statisticUpdate)
    {
        PersistingManager persistingManager = PersistingManager.getInstance();

        // Null when no Firebase user is signed in; updateLocalLeaderboardCache ignores null.
        LeaderboardEntryData leaderboardEntryData = createLeaderboardEntryData(key,statisticUpdate);

        updateLocalLeaderboardCache(key, leaderboardEntryData);
        persistingManager.updateLeaderboard(leaderboardEntryData);
    }

    /**
     * Chooses metric and unit by key type: Altitude takes maximum altitude, Distance takes total
     * distance, Speed takes maximum speed. The entry holds the current Firebase uid rather than
     * the key's user id, plus the message's timestamp and position; without a signed-in user it
     * returns null.
     */
    private LeaderboardEntryData createLeaderboardEntryData(LeaderboardKey key, TrackStatisticsMessage statisticUpdate)
    {
        FirebaseUser user = FirebaseUserTools.getFirebaseUser();
        if (user == null)
            return null;

        String userId = user.getUid();

        double value;
        UnitType unitType;

        switch (key.typeSelection)
        {
            case Altitude:
                value = statisticUpdate.getAltitudeMax();
                unitType = statisticUpdate.getAltitudeUnitType();
                break;
            case Distance:
                value = statisticUpdate.getDistanceTotal();
                unitType = statisticUpdate.getDistanceUnitType();
                break;
            case Speed:
                value = statisticUpdate.getSpeedMax();
                unitType = statisticUpdate.getSpeedUnitType();
                break;
            default:
                // A type of All arrives here only when a caller passes it without expanding it
                // first.
                throw new IllegalArgumentException("Illegal type selection '" + key.typeSelection + "'. Type must be specific (altitude, distance, speed)");
        }

        return new LeaderboardEntryData(userId, statisticUpdate.getTimestamp(), statisticUpdate.getLatitude(), statisticUpdate.getLongitude(), key.periodSelection, key.typeSelection, value, unitType);
    }

    /**
     * Keeps the best entry per key: it stores the new entry when the key is absent or
     * isBetterScoreThan says it beats the stored one, and drops it otherwise. The score listener
     * fires only when something is stored, for friends' keys as well as the user's own.
     */
    private void updateLocalLeaderboardCache(final LeaderboardKey key, final LeaderboardEntryData leaderboardEntryData)
    {
        if (leaderboardEntryData == null)
            return;

        if (!this.leaderboard.containsKey(key) || leaderboardEntryData.isBetterScoreThan(this.leaderboard.get(key)))
        {
            this.leaderboard.put(key, leaderboardEntryData);

            // notify the listener about the changed score
            if (this.onUserScoreChangedListener != null)
                this.onUserScoreChangedListener.onUserScoreChanged(leaderboardEntryData);
        }
    }

    /**
     * Starts the periodic upload, but only when live update is enabled and a user is signed in;
     * the first run is immediate and the period comes from Configuration.
     */
    private void startLeaderboardLiveUpdateTimer()
    {
        // do not schedule a fetch call when the leaderboard live update is disabled
        if (!State.getLeaderboardLiveUpdateIsActive())
            return;

        // The timer must not be started without having an authenticated user
        if (!State.UserIsSignedIn.get())
            return;

        // always execute synchronized so that we don't have to worry about calls to start/stop timer
        synchronized (this.leaderboardUpdateTimer_LOCK)
        {
            // schedule a periodic timer that sends pending leaderboard updates to the server
            this.leaderboardUpdateTimer = new Timer();
            // Timer tasks run on the Timer's own background thread, hence the handoff to the main
            // looper below.
            this.leaderboardUpdateTimer.scheduleAtFixedRate(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Uploads happen only while tracking; flags raised at other times stay set
                    // until a tick during tracking.
                    if (State.TrackerState.get() != State.TrackerStates.Tracking)
                        return;

                    if (!State.UserIsSignedIn.get())
                        return;

                    FirebaseUser user = FirebaseUserTools.getFirebaseUser();
                    if (user == null)
                        return;

                    // run the update on the main thread
                    new Handler(Looper.getMainLooper()).post(() ->
                    {
                        // The uid is read again because the user may sign out between the timer
                        // tick and the posted runnable running.
                        FirebaseUser user1 = FirebaseUserTools.getFirebaseUser();

                        // the user may have signed out after the handler was scheduled
                        if (user1 != null)
                        {

                            String userId = user1.getUid();

                            // Each flag is cleared after its upload, so the next tick sends only
                            // keys raised since then.
                            if (doOnlineUpdateAltitudeDay) {
                                updateLeaderboardFromTimerThread(new LeaderboardKey(userId,LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Altitude));

                                doOnlineUpdateAltitudeDay=false;
                            }
                            if (doOnlineUpdateDistanceDay) {
                                updateLeaderboardFromTimerThread(new LeaderboardKey(userId,LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Distance));

                                doOnlineUpdateDistanceDay=false;
                            }
                            if (doOnlineUpdateSpeedDay) {
                                updateLeaderboardFromTimerThread(new LeaderboardKey(userId,LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Speed));

                                doOnlineUpdateSpeedDay=false;
                            }
                            if (doOnlineUpdateAltitudeWeek) {
                                updateLeaderboardFromTimerThread(new LeaderboardKey(userId,LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Altitude));

                                doOnlineUpdateAltitudeWeek=false;
                            }
                            if (doOnlineUpdateDistanceWeek) {
                                updateLeaderboardFromTimerThread(new LeaderboardKey(userId,LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Distance));

                                doOnlineUpdateDistanceWeek=false;
                            }
                            if (doOnlineUpdateSpeedWeek) {
                                updateLeaderboardFromTimerThread(new LeaderboardKey(userId,LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Speed));

                                doOnlineUpdateSpeedWeek=false;
                            }

                        }
                    });
                }
            },0,Configuration.getLeaderboardUpdateTimerInterval());
        }
    }

    /**
     * cancel stops future runs, purge removes cancelled tasks from the queue, and nulling the
     * field lets start create a new Timer, since a cancelled Timer cannot schedule again.
     */
    private void stopLeaderboardLiveUpdateTimer()
    {
        // always execute synchronized so that we don't have to worry about calls to start/stop timer
        synchronized (this.leaderboardUpdateTimer_LOCK)
        {
            // stop the timer, if any
            if (this.leaderboardUpdateTimer != null)
            {
                this.leaderboardUpdateTimer.cancel();
                this.leaderboardUpdateTimer.purge();
                this.leaderboardUpdateTimer = null;
            }
        }
    }

    // ------------------------------------------------------------------------
    // listeners
    // ------------------------------------------------------------------------
    private void addLeaderboardListeners()
    {
        // Uses the same friend loading chain as the fetch to subscribe to each friend's six
        // entries; the user's own keys get no subscription. Load failures go to Crashlytics and
        // nothing is subscribed.
        PersistingManager persistingManager = PersistingManager.getInstance();

        persistingManager.loadSelectedFriends(new iDataCallback<List<ContactEntry>>()
        {
            @Override
            public void onDataReady(List<ContactEntry> friendList)
            {
                persistingManager.loadUserInformation(friendList, new iDataCallback<List<Pair<ContactEntry,UserInformation>>>()
                {
                    @Override
                    public void onDataReady(List<Pair<ContactEntry,UserInformation>> friendList)
                    {
                        for (Pair<ContactEntry,UserInformation> friend : friendList)
                        {
                            UserInformation userInformation = friend.second;
                            addLeaderboardListener(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Speed));
                            addLeaderboardListener(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Distance));
                            addLeaderboardListener(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Day,LeaderboardTypeSelection.Altitude));
                            addLeaderboardListener(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Speed));
                            addLeaderboardListener(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Distance));
                            addLeaderboardListener(new LeaderboardKey(userInformation.getId(),LeaderboardPeriodSelection.Week,LeaderboardTypeSelection.Altitude));
                        }
                    }

                    @Override
                    public void onFailed(String error)
                    {
                        FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
                    }
                });
            }

            @Override
            public void onFailed(String error)
            {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
            }
        });
    }

    private void addLeaderboardListener(final LeaderboardKey key)
    {
        // The check and add happen under the lock, so two callers cannot subscribe the same key
        // twice; contains relies on LeaderboardKey equality.
        synchronized (this.activeListenerKeyList_LOCK)
        {
            if (!this.activeListenerKeyList.contains(key))
            {
                this.activeListenerKeyList.add(key);

                PersistingManager persistingManager = PersistingManager.getInstance();
                persistingManager.addLeaderboardListener(key, new iDataCallback<LeaderboardEntryData>()
                {
                    @Override
                    public void onDataReady(LeaderboardEntryData leaderboardEntryData)
                    {
                        // Pushed friend data merges through the better-score rule and may fire the
                        // score listener.
                        updateLocalLeaderboardCache(key, leaderboardEntryData);
                    }

                    @Override
                    public void onFailed(String error)
                    {
                        FirebaseCrashlytics.getInstance().recordException(new SportlerException(error));
                    }
                });
            }
        }
    }

    /**
     * Unsubscribes every recorded key and empties the list under the lock, so
     * addLeaderboardListener can subscribe those keys again later.
     */
    private void removeLeaderboardListeners()
    {
        PersistingManager persistingManager = PersistingManager.getInstance();

        synchronized (this.activeListenerKeyList_LOCK)
        {
            for (LeaderboardKey key : this.activeListenerKeyList)
            {
                persistingManager.removeLeaderboardListener(key);
            }
            this.activeListenerKeyList.clear();
        }
    }

    /**
     * Tears down: stops the timer, drops subscriptions, fails pending ready listeners with null,
     * clears the cache and state, unregisters from the bus and resets the singleton. A
     * RuntimeException in any step is recorded and printed instead of thrown, and the steps after
     * it are skipped.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            stopLeaderboardLiveUpdateTimer();
            removeLeaderboardListeners();

            for (OnManagerIsReadyListener onManagerIsReadyListener : this.onManagerIsReadyListenerList)
                onManagerIsReadyListener.onFailed(null);

            this.onManagerIsReadyListenerList.clear();

            this.currentStatisticsMessage = null;
            this.leaderboard.clear();
            this.keyAltitudeDay = null;
            this.keyDistanceDay = null;
            this.keySpeedDay = null;

            // unregister from the event bus and reset the singleton
            try
            {
                // The bus throws IllegalArgumentException when this object is not registered;
                // catching it lets teardown still reach the instance reset.
                SportlerApplication.bus.unregister(this);
            } catch (IllegalArgumentException e)
            {
                // it's ok to ignore this exception
            }
            instance = null;
        }
        catch(RuntimeException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Lifecycle hooks with no work here; state follows sign-in, bus messages and onDestroy
     * instead.
     */
    @Override
    public void onPause()
    {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStart() {

    }

}
