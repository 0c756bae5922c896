package com.taltanex.sportler.shared.busmessages.ui;

/**
 * Carries no data. The message type alone selects the dialog.
 */
public class ShowNoGPSProviderDialogMessage {
    public ShowNoGPSProviderDialogMessage() {
        // used to trigger popup dialog in UI by broadcast-bus
    }
}
