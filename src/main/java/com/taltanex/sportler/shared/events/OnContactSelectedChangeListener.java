package com.taltanex.sportler.shared.events;

import com.taltanex.sportler.shared.data.ContactEntry;

/**
 * willSelected is the state the selection leads to; locationOnly limits the change to location
 * sharing.
 */
public interface OnContactSelectedChangeListener {

    /**
     * Called when the contact is selected
     * @param willSelected Whether the selection will result in the contact being selected or not
     * @param locationOnly Whether we only change the location sharing status
     * @param contactEntry The contact entry
     */

    void onContactSelectedChanged(boolean willSelected, boolean locationOnly, ContactEntry contactEntry);
}
