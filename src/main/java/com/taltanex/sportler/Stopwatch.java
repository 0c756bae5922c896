/*
 * Measures running time across pauses using wall-clock milliseconds and formats it for display
 * through TimeUtils.
 */
package com.taltanex.sportler;

import com.taltanex.sportler.view.utils.TimeUtils;

public class Stopwatch {

    private State state;
    private long startTime;
    private long stopTime;
    /**
     * Time accumulated by earlier running stretches, added to the current stretch so that paused
     * spans are excluded.
     */
    private long pauseOffset;

    public Stopwatch() {
        state = State.DISABLED;
        reset();
    }

    public void reset() {
        state = State.DISABLED;
        startTime = 0;
        stopTime = 0;
        pauseOffset = 0;
    }

    public void start() {
        if (state == State.PAUSED || state == State.DISABLED) {
            // Folds the time so far into pauseOffset before restarting startTime. For example, run
            // 10 s, pause, then start: the offset becomes 10000, and 5 s later the elapsed time is
            // 15000. From DISABLED all fields are zero, so the offset is 0.
            pauseOffset = getElapsedTime();
            stopTime    = 0;
            startTime   = timeNow();
            state       = State.RUNNING;
        }
    }

    public void pause() {
        if (state == State.RUNNING) {
            stopTime = timeNow();
            state    = State.PAUSED;
        }
    }

    private long getElapsedTime() {
        if (state == State.PAUSED || state == State.DISABLED) {
            // While paused, stopTime freezes the current stretch, so the value stops growing.
            return (stopTime - startTime) + pauseOffset;
        }
        return (timeNow() - startTime) + pauseOffset;
    }

    private long getElapsedTotalTime() {
        return timeNow() - startTime;
    }

    private long timeNow() {
        return System.currentTimeMillis();
    }

    public String getFormattedElapsedTime() {
        return TimeUtils.formatElapsedTime(getElapsedTime());
    }

    public boolean isEnabled() {
        return state != State.DISABLED;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public State getState() {
        return state;
    }

    /**
     * State is left unchanged; elapsed time is counted from the given time, up to now if running,
     * or up to the pause if paused.
     */
    public void setStartTime(long startTime) {
        this.startTime  = startTime;
        // Clearing the offset drops time from earlier stretches.
        this.pauseOffset = 0;
    }

    public enum State {
        PAUSED, RUNNING, DISABLED
    }

}
