/*
 * Drives a Stopwatch through a play/pause toggle and a reset. It keeps the global
 * State.TrackerState in step, logs each action to Firebase Analytics and posts a
 * StopwatchStateMessage on every change. Once started, a Handler that holds the logger only weakly
 * posts a StopwatchTickMessage with the formatted elapsed time about once a second and re-arms
 * itself after each tick. The constructor registers on the bus, and onDestroy unregisters it and
 * cancels pending ticks.
 */
package com.taltanex.sportler.loggers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.State;
import com.taltanex.sportler.Stopwatch;
import com.taltanex.sportler.shared.busmessages.ui.StopwatchStateMessage;
import com.taltanex.sportler.shared.busmessages.ui.StopwatchTickMessage;

import java.lang.ref.WeakReference;

public class StopwatchLogger {
    private static final String TAG = StopwatchLogger.class.getSimpleName();
    private static final int STOPWATCH_TICK_WHAT = 100;
    private static final long STOPWATCH_FREQUENCY = 1000;
    private final StopwatchUpdateHandler stopwatchUpdateHandler;
    private Stopwatch stopwatch;

    public StopwatchLogger() {
        // The no-argument Handler constructor binds to the creating thread's Looper, so this
        // constructor must run on a Looper thread, and ticks are handled there.
        stopwatchUpdateHandler = new StopwatchUpdateHandler(this);
        SportlerApplication.bus.register(StopwatchLogger.this);
    }

    public Stopwatch getStopwatch() {
        return stopwatch;
    }

    /**
     * Only a running stopwatch (enabled and not paused) is paused. A missing, stopped or paused
     * one goes through startStopWatch and is logged as start or resume.
     */
    public void togglePlayStopwatch() {
        if (stopwatch != null && stopwatch.isEnabled() && !stopwatch.isPaused()) {
            pauseStopWatch();
            Bundle params = new Bundle();
            params.putString("action", "pause");
            SportlerApplication.firebaseAnalytics.logEvent("stopwatch", params);
        } else {
            // A paused stopwatch is resumed; read before start() changes the state.
            final boolean isResume = stopwatch != null && stopwatch.isPaused();
            startStopWatch();
            if (!isResume)
            {
                Bundle params = new Bundle();
                params.putString("action", "start");
                SportlerApplication.firebaseAnalytics.logEvent("stopwatch", params);
            }
            else
            {
                Bundle params = new Bundle();
                params.putString("action", "resume");
                SportlerApplication.firebaseAnalytics.logEvent("stopwatch", params);
            }
        }
    }

    /**
     * Creates the stopwatch lazily so a start time can be set before any toggle. This neither
     * schedules ticks nor changes the tracker state.
     */
    public void setStopwatchStartTime(long startTime) {
        if (stopwatch == null) {
            stopwatch = new Stopwatch();
        }
        stopwatch.setStartTime(startTime);
    }

    private void startStopWatch() {
        if (stopwatch == null) {
            stopwatch = new Stopwatch();
        }
        State.TrackerState.set(State.TrackerStates.Tracking);
        stopwatch.start();

        // Dropping a pending tick first keeps a single tick chain even when start is called
        // repeatedly; the first tick follows 1000 ms later.
        stopwatchUpdateHandler.removeMessages(STOPWATCH_TICK_WHAT);
        stopwatchUpdateHandler.sendMessageDelayed(Message.obtain(stopwatchUpdateHandler, STOPWATCH_TICK_WHAT), STOPWATCH_FREQUENCY);

        SportlerApplication.bus.post(
                new StopwatchStateMessage(
                        stopwatch.isEnabled(),
                        stopwatch.getFormattedElapsedTime(),
                        stopwatch.isPaused()));
    }

    /**
     * Pending ticks are not removed here, and the handler only checks that a stopwatch exists, so
     * tick messages keep arriving every second while paused.
     */
    private void pauseStopWatch() {
        if (stopwatch != null) {
            stopwatch.pause();
        }

        State.TrackerState.set(State.TrackerStates.Paused);
        SportlerApplication.bus.post(
                new StopwatchStateMessage(
                        stopwatch.isEnabled(),
                        stopwatch.getFormattedElapsedTime(),
                        stopwatch.isPaused()));
    }


    public void resetStopwatch() {
        if (stopwatch != null) {
            stopwatch.reset();
        }

        State.TrackerState.set(State.TrackerStates.Stopped);

        Bundle params = new Bundle();
        params.putString("action", "stop");
        SportlerApplication.firebaseAnalytics.logEvent("stopwatch", params);

        stopwatchUpdateHandler.removeMessages(STOPWATCH_TICK_WHAT);

        // Posts fixed values instead of reading the stopwatch, so a reset works even when no
        // stopwatch was ever created.
        SportlerApplication.bus.post(
                new StopwatchStateMessage(
                        false,
                        "00:00",
                        true));
    }

    public void onDestroy() {
        SportlerApplication.bus.unregister(StopwatchLogger.this);
        // Ticks are scheduled only by startStopWatch, which always creates a stopwatch, so when
        // there is none there is nothing to cancel.
        if (stopwatch != null) {
            stopwatchUpdateHandler.removeMessages(STOPWATCH_TICK_WHAT);
        }
    }

    private static class StopwatchUpdateHandler extends Handler {

        private final WeakReference<StopwatchLogger> mStopwatchLogger;

        StopwatchUpdateHandler(final StopwatchLogger stopwatchLogger) {
            mStopwatchLogger = new WeakReference<>(stopwatchLogger);
        }

        @Override
        public void handleMessage(Message msg) {
            // When the logger has been collected or has no stopwatch, nothing is rescheduled and
            // the tick chain ends.
            StopwatchLogger stopwatchLogger = mStopwatchLogger.get();
            if (stopwatchLogger != null) {
                if (stopwatchLogger.getStopwatch() != null) {
                    String formattedElapsedTime = stopwatchLogger.getStopwatch().getFormattedElapsedTime();
                    // A RuntimeException from posting, such as one raised by a subscriber, is
                    // recorded instead of thrown, so the next tick is still scheduled.
                    try {
                        SportlerApplication.bus.post(new StopwatchTickMessage(formattedElapsedTime));
                    } catch (RuntimeException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    // Scheduling after the post makes each interval 1000 ms plus the handling
                    // time.
                    sendMessageDelayed(Message.obtain(this, STOPWATCH_TICK_WHAT), STOPWATCH_FREQUENCY);
                }
            }
        }
    }

}
