package com.taltanex.sportler.shared.busmessages.ui;

/**
 * Carries no data. The message type alone triggers the reset.
 */
public class TrackingDataResetMessage {
    public TrackingDataResetMessage() {
        // used to trigger statistics reset in UI by broadcast-bus
    }
}
