/*
 * Detects completed lift rides and ski runs by matching buffered locations against the start,
 * unique and end areas of routes built from every lift and piste that ResortManager lists. The
 * constructor registers with ResortManager. Once ResortManager reports ready, the route list is
 * filled, the ready flag is set and queued listeners are told. Live fixes go through
 * locationChanged, but only after that point and only while the tracker state is Tracking;
 * processHistoricData replays logged entries through a separate instance. Each end-area hit walks
 * the buffer backwards to a unique area and then to a start area, and a full match records a
 * completed message.
 */
package com.taltanex.sportler.managers;

import android.location.Location;
import android.util.Pair;

import com.taltanex.sportler.State;
import com.taltanex.sportler.analysis.support.UserActivity;
import com.taltanex.sportler.managers.support.SnowActivity;
import com.taltanex.sportler.managers.support.SnowActivityArea;
import com.taltanex.sportler.shared.busmessages.ui.SnowActivityCompletedMessage;
import com.taltanex.sportler.shared.data.LiftEntry;
import com.taltanex.sportler.shared.data.LogEntry;
import com.taltanex.sportler.shared.data.PisteEntry;
import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.events.OnManagerIsReadyListener;
import com.taltanex.sportler.shared.interfaces.iLifeCycleElement;
import com.taltanex.sportler.shared.interfaces.iLocationChangeHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

public class SnowActivityManager implements iLocationChangeHandler, iLifeCycleElement {
    /**
     * Shared instance, created lazily by getInstance and dropped in onDestroy, so the next
     * getInstance call builds a new manager that registers with ResortManager again.
     */
    private static SnowActivityManager instance;

    private final AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final Object lockObject = new Object();
    /**
     * Listeners that asked before initialization; guarded by lockObject and emptied once they have
     * been told of success or failure.
     */
    private final List<OnManagerIsReadyListener> onManagerIsReadyListenerList = new ArrayList<>();

    private static final String TAG = "SnowActivityManager";

    private SnowActivity currentSnowActivity = null;
    private long currentSnowActivityStartTime;

    /**
     * Activities recorded by processLocationChanged, exposed read-only through
     * getCompletedActivities and cleared in onDestroy.
     */
    private final List<SnowActivityCompletedMessage> completedActivities = new ArrayList<>();
    private List<SnowActivity> snowActivityList;
    /**
     * Fixes buffered since the last completed or abandoned match; searched from newest to oldest
     * and trimmed by traverseBackwardsToMatchingArea.
     */
    private List<Location> locations;

    private SnowActivityManager() {
        populateActivities();
    }
    /**
     * The flag is read while holding lockObject, so a listener is either queued before the ready
     * callback drains the queue or called at once, and never falls between the two.
     */
    public void addOnManagerIsReadyListener(OnManagerIsReadyListener listener) {
        synchronized(lockObject) {
            if (!isInitialized.get()) {
                onManagerIsReadyListenerList.add(listener);
            } else {
                listener.onIsReady();
            }
        }
    }
    public Collection<SnowActivityCompletedMessage> getCompletedActivities() {
        return (Collections.<SnowActivityCompletedMessage>unmodifiableCollection(completedActivities));
    }
    public static SnowActivityManager getInstance() {
        if (instance == null) {
            instance = new SnowActivityManager();
        }
        return instance;
    }
    @Override
    public void onStart() {
    }
    @Override
    public void onResume() {
    }
    @Override
    public void onPause() {
    }
    /**
     * Resets all state and clears the shared instance; a new instance must become ready again
     * before locationChanged processes any fixes.
     */
    @Override
    public void onDestroy() {
        isInitialized.set(false);

        currentSnowActivity = null;
        currentSnowActivityStartTime = Long.MIN_VALUE;

        if (locations != null) {
            locations.clear();
        }
        if (snowActivityList != null) {
            snowActivityList.clear();
        }
        if (completedActivities != null) {
            completedActivities.clear();
        }

        instance = null;
    }

    /**
     * The route list starts empty and is filled only in the ResortManager ready callback; on
     * failure the queued listeners get the error and the ready flag stays false.
     */
    private void populateActivities() {
        locations = new ArrayList<>();
        snowActivityList = new ArrayList<>();

        final ResortManager resortManager = ResortManager.getInstance();
        resortManager.addOnManagerIsReadyListener(new OnManagerIsReadyListener() {
            @Override
            public void onIsReady() {
                populateLiftList(resortManager);
                populatePisteList(resortManager);

                isInitialized.set(true);
                synchronized(lockObject) {
                    for(OnManagerIsReadyListener listener : onManagerIsReadyListenerList) {
                        listener.onIsReady();
                    }
                    onManagerIsReadyListenerList.clear();
                }
            }

            @Override
            public void onFailed(String errorMessage) {
                synchronized(lockObject) {
                    for(OnManagerIsReadyListener listener : onManagerIsReadyListenerList) {
                        listener.onFailed(errorMessage);
                    }
                    onManagerIsReadyListenerList.clear();
                }
            }
        });
    }
    /**
     * Adds one SnowActivity per lift of every resort; populatePisteList then appends the pistes,
     * so lifts come first in snowActivityList.
     */
    private void populateLiftList(ResortManager resortManager) {
        Collection<ResortEntry> resorts = resortManager.getResortList();

        for(ResortEntry resort : resorts) {
            for(LiftEntry lift : resort.lifts) {
                SnowActivity entry = new SnowActivity(lift);
                snowActivityList.add(entry);
            }
        }
    }
    private void populatePisteList(ResortManager resortManager) {
        Collection<ResortEntry> resorts = resortManager.getResortList();

        for(ResortEntry resort : resorts) {
            for(PisteEntry piste : resort.pistes) {
                SnowActivity entry = new SnowActivity(piste);
                snowActivityList.add(entry);
            }
        }
    }
    public void sendTestMessages() {
        Random randomGenerator = new Random();
        if (!isInitialized.get()) return;

        for(int i = 0; i < 10; i++) {
            int randomIndex = randomGenerator.nextInt(snowActivityList.size());
            SnowActivity entry = snowActivityList.get(randomIndex);
        }
    }

    /**
     * Replays logged entries as "gps" Location objects through a fresh instance with
     * analyzingHistoricData set, which bypasses both the ready flag and the tracker state; the
     * result is that instance's completed activities.
     */
    public static Collection<SnowActivityCompletedMessage> processHistoricData(List<LogEntry> loggedData) {
        SnowActivityManager instance = new SnowActivityManager();

        for(LogEntry logEntry : loggedData) {
            Location location = new Location("gps");
            location.setLatitude(logEntry.getLatitude());
            location.setLongitude(logEntry.getLongitude());
            location.setTime(logEntry.getTime());

            instance.processLocationChanged(location, true);
        }

        Collection<SnowActivityCompletedMessage> result = instance.getCompletedActivities();
        return result;
    }

    @Override
    public void locationChanged(Location newLocation) {
        if (!isInitialized.get()) {
            return;
        }
        processLocationChanged(newLocation, false);
    }
    /**
     * In historic mode, or while the tracker state is Tracking, every fix is buffered and checked
     * against the end areas. Otherwise the buffer is emptied, so points from separate tracking
     * sessions are not joined into one route.
     */
    private void processLocationChanged(Location newLocation, boolean analyzingHistoricData) {
        boolean isSkiing = State.TrackerState.get().equals(State.TrackerStates.Tracking);

        if (analyzingHistoricData || isSkiing) {
            locations.add(newLocation);

            SnowActivityArea endInfo = tryGetEndArea(newLocation);
            if (endInfo != null) {
                //If we managed to reach an end area, step backwards to see if we can also pick up a start area in that route:
                Pair<SnowActivityArea, Long> startInfo = traverseBackwardsToMatchingArea(endInfo, SnowActivityArea.AreaType.Unique);
                // The buffer is trimmed back to the start area and then emptied. A found start area
                // completes the route. If no unique area precedes the end, all points stay buffered
                // for the next end hit.
                if (startInfo != null) {
                    Pair<SnowActivityArea, Long> routeStart = traverseBackwardsToMatchingArea(startInfo.first, SnowActivityArea.AreaType.Start);
                    if (routeStart != null) {
                        // The type comes from the first SnowActivity listed on the end area: Lift
                        // maps to RidingLift, and any other type maps to Skiing. The message spans
                        // from the time of the start-area fix to the current fix.
                        UserActivity activity = endInfo.activityList.get(0).type == SnowActivity.SnowActivityType.Lift ? UserActivity.RidingLift : UserActivity.Skiing;
                        completedActivities.add(new SnowActivityCompletedMessage(activity, routeStart.second, newLocation.getTime()));
                    }
                    if (locations != null) {
                        locations.clear();
                    }
                }
            }
        } else {
            locations.clear();
        }
    }
    /**
     * Returns the one activity whose path lies within 50 of the location, or null when none does
     * or more than one does.
     */
    private SnowActivity tryGetExclusiveSnowActivity(Location location) {
        SnowActivity result = null;
        for(SnowActivity lft : snowActivityList) {
            if (lft.isOnPath(location, 50)) {
                if (result != null) {
                    return null;
                }
                result = lft;
            }
        }
        return result;
    }
    private List<SnowActivity> getSnowActivitiesInProximity(final Location location) {
        List<SnowActivity> result = new ArrayList<SnowActivity>();
        for(SnowActivity lft : snowActivityList) {
            if (lft.isOnPath(location, 50)) {
                result.add(lft);
            }
        }
        return result;
    }
    /**
     * Returns the end area of the first activity in list order that contains the location, so
     * where end areas overlap, lifts take precedence over pistes.
     */
    private SnowActivityArea tryGetEndArea(Location location) {
        for(SnowActivity lft : snowActivityList) {
            if (lft.end.isInsideArea(location, 50)) {
                return lft.end;
            }
        }
        return null;
    }
    /**
     * Checks each buffered fix from newest to oldest against every activity's area of the
     * requested type, using areaToMatch and the 50 radius. Each hit overwrites result, so the
     * earliest (lowest-index) matching fix wins. Example: five fixes with hits at indices 3 and 1
     * leave result at index 1 and cut the buffer to index 0 only; a hit at index 0 leaves the
     * buffer empty.
     */
    private Pair<SnowActivityArea, Long> traverseBackwardsToMatchingArea(SnowActivityArea areaToMatch, SnowActivityArea.AreaType areaType) {
        Pair<SnowActivityArea, Long> result = null;
        int lastMatchIndex = -1;

        for(int i = locations.size() - 1; i >= 0; i--) {
            for(SnowActivity lft : snowActivityList) {
                SnowActivityArea area = null;
                switch (areaType) {
                    case Start:
                        area = lft.start;
                        break;
                    case Unique:
                        area = lft.unique;
                        break;
                    case End:
                        area = lft.end;
                        break;
                }

                if (area.matches(areaToMatch)
                        && area.isInsideArea(locations.get(i), 50)) {
                    result = new Pair(area, locations.get(i).getTime());
                    lastMatchIndex = i;
                }
            }
        }

        //If we found a match, keep only the positions preceding the earliest match
        if (result != null) {
            locations = locations.subList(0, Math.max(0, lastMatchIndex));
        }

        return result;
    }
}
