package com.taltanex.sportler.shared.busmessages.ui;

/**
 * Carries no fields. Its arrival on the bus alone triggers the request.
 */
public class RequestLocationPermissionMessage {
    public RequestLocationPermissionMessage() {
        // used to trigger location permission request popup dialog in UI by broadcast-bus
    }
}
