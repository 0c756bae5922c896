/*
 * Bus message carrying the time of one stopwatch tick as an already formatted string.
 */
package com.taltanex.sportler.shared.busmessages.ui;

public class StopwatchTickMessage {

    private final String time;

    public StopwatchTickMessage(String time) {
        this.time = time;
    }

    public String getTime() {
        return this.time;
    }
}
