/*
 * Holds app-wide runtime flags as static atomic fields, so any thread can read and write them
 * without locks. Most are public and changed directly. The location-sharing and leaderboard
 * live-update flags are private and go through setters that post a StateChangedMessage with old
 * and new values on the application bus, so subscribers learn of the change.
 */
package com.taltanex.sportler;

import com.taltanex.sportler.shared.busmessages.ui.StateChangedMessage;
import com.taltanex.sportler.shared.interfaces.iResultReceiver;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class State {

    public final static AtomicBoolean UserIsSignedIn = new AtomicBoolean(false);
    public final static AtomicBoolean UserSignInInProgress = new AtomicBoolean(false);
    /**
     * Starts Stopped each time the class loads, because nothing here restores it from storage.
     */
    public final static AtomicReference<TrackerStates> TrackerState = new AtomicReference<>(TrackerStates.Stopped);
    // user preferences
    private static final AtomicBoolean LocationSharingIsActive = new AtomicBoolean(true);
    public static final AtomicBoolean LocationSharingShowSelf = new AtomicBoolean(true);
    public static final AtomicBoolean LocationSharingFadeByAge = new AtomicBoolean(true);
    private static final AtomicBoolean LeaderboardLiveUpdateIsActive = new AtomicBoolean(true);
    // misc.
    public final static AtomicBoolean BackupRestoreProcessIsRunning = new AtomicBoolean(false);
    public final static AtomicReference<iResultReceiver> BackupRestoreResultReceiver = new AtomicReference<>(null);
    public final static AtomicReference<String> BackupRestoreUnsendFileName = new AtomicReference<>(null);
    public final static AtomicReference<File> BackupRestoreUnsendFile = new AtomicReference<>(null);
    public final static AtomicBoolean HistoryActionModeEnabled = new AtomicBoolean(false);

    public static boolean getLocationSharingIsActive() {
        return LocationSharingIsActive.get();
    }

    public static void setLocationSharingIsActive(final boolean newLocationSharingIsActive) {
        // Returns early when nothing changes, so setting the current value again, as a start-up
        // read of an unchanged preference does, posts no message.
        if (newLocationSharingIsActive == LocationSharingIsActive.get()) return;
        // The old value is read before the set so the message can carry both states. For example,
        // going from false to true posts (LocationSharingIsActive, false, true).
        final boolean oldLocationSharingIsActive = LocationSharingIsActive.get();
        LocationSharingIsActive.set(newLocationSharingIsActive);
        final StateChangedMessage message = new StateChangedMessage(StateChangedMessage.StateElement.LocationSharingIsActive, oldLocationSharingIsActive, newLocationSharingIsActive);
        SportlerApplication.bus.post(message);
    }

    public static boolean getLeaderboardLiveUpdateIsActive() {
        return LeaderboardLiveUpdateIsActive.get();
    }

    public static void setLeaderboardLiveUpdateIsActive(final boolean newLeaderboardLiveUpdateIsActive) {
        // Same pattern as the location-sharing setter: no message is posted unless the value
        // actually flips.
        if (newLeaderboardLiveUpdateIsActive == LeaderboardLiveUpdateIsActive.get()) return;
        final boolean oldLeaderboardLiveUpdateIsActive = LeaderboardLiveUpdateIsActive.get();
        LeaderboardLiveUpdateIsActive.set(newLeaderboardLiveUpdateIsActive);
        final StateChangedMessage message = new StateChangedMessage(StateChangedMessage.StateElement.LeaderboardLiveUpdateIsActive, oldLeaderboardLiveUpdateIsActive, newLeaderboardLiveUpdateIsActive);
        SportlerApplication.bus.post(message);
    }

    public enum TrackerStates {
        Stopped,
        Tracking,
        Paused
    }

}
