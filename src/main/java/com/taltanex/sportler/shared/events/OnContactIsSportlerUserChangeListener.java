package com.taltanex.sportler.shared.events;

import com.taltanex.sportler.shared.data.ContactEntry;

/**
 * Passes the contact along with the flag, so one listener can serve many contacts.
 */
public interface OnContactIsSportlerUserChangeListener {

    /**
     * Called when the contact is or is not a sportler user
     * @param isSportlerUser   Whether the user is a sportler user or not
     * @param contactEntry     The contact entry
     */

    void onIsSportlerUserChange(boolean isSportlerUser, ContactEntry contactEntry);
}
