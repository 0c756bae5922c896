/*
 * Bus message holding a snapshot of a stopwatch: whether it is enabled, whether it is paused, and
 * its displayed time as a preformatted string. Values are read through getters, and toString
 * prints all three for logging.
 */
package com.taltanex.sportler.shared.busmessages.ui;

public class StopwatchStateMessage {

    private final String time;
    /**
     * The false defaults never survive, because the only constructor assigns both flags.
     */
    private boolean isEnabled = false;
    private boolean isPaused = false;

    public StopwatchStateMessage(boolean isEnabled, String time, boolean isPaused) {
        this.isEnabled = isEnabled;
        this.time = time;
        this.isPaused = isPaused;
    }

    public String getTime() {
        return this.time;
    }

    public boolean isEnabled() {
        return this.isEnabled;
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    @Override
    public String toString() {
        return "StopwatchStateMessage{" + "isEnabled=" + this.isEnabled + ", isPaused=" + this.isPaused + ", time='" + this.time + '\'' + "}";
    }
}
