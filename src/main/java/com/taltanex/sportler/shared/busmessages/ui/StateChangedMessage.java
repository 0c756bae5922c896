/*
 * Immutable bus message reporting that a state flag changed. It names the flag through the nested
 * enum and carries old and new values as untyped objects, which the receiver must cast.
 */
package com.taltanex.sportler.shared.busmessages.ui;

public class StateChangedMessage {
    public final StateElement stateElement;
    public final Object oldValue;
    public final Object newValue;

    public StateChangedMessage(StateElement stateElement, Object oldValue, Object newValue) {
        this.stateElement = stateElement;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public enum StateElement {
        LocationSharingIsActive,
        LeaderboardLiveUpdateIsActive,
    }
}
