/*
 * Immutable bus message reporting a finished user activity with its start and end times as long
 * timestamps, exposed as public final fields.
 */
package com.taltanex.sportler.shared.busmessages.ui;

import com.taltanex.sportler.analysis.support.UserActivity;

public class SnowActivityCompletedMessage {
    public final UserActivity activity;
    public final long startTime;
    public final long endTime;

    public SnowActivityCompletedMessage(UserActivity activity, long startTime, long endTime) {
        this.activity = activity;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
