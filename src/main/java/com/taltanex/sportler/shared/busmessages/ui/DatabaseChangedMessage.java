/*
 * Carries no data; its type alone signals that the database changed.
 */
package com.taltanex.sportler.shared.busmessages.ui;

public class DatabaseChangedMessage {
    public DatabaseChangedMessage() {
    }
}
