/*
 * Models an address-book contact that can be stored in Firebase, and treats its lowercased email,
 * not its id, as its identity for equality. Fields marked with Firebase's Exclude annotation, such
 * as the ids and the selected and Sportler-user flags, stay local, while display name, photo id
 * and email are the persisted properties. Changing the selected or Sportler-user flag through its
 * setter notifies the single listener registered for that flag and passes the entry itself. equals
 * and hashCode both follow the email rules of hasMatchingEmail, so Google-domain variants of one
 * address count as one contact in sets and maps.
 */
package com.taltanex.sportler.shared.data;

import com.google.firebase.database.Exclude;
import com.taltanex.sportler.shared.events.OnContactIsSportlerUserChangeListener;
import com.taltanex.sportler.shared.events.OnContactSelectedChangeListener;
import com.taltanex.sportler.tooling.TextTools;

public class ContactEntry {
    // fields
    @Exclude
    private String id;
    @Exclude
    private String localId;
    private String displayName;
    private String photoId;
    private String email;
    @Exclude
    private boolean selected;
    @Exclude
    private boolean isSportlerUser;

    // events
    private OnContactSelectedChangeListener onContactSelectedChangeListener;
    private OnContactIsSportlerUserChangeListener onContactIsSportlerUserChangeListener;

    /**
     * Replaces any earlier listener; passing null turns notifications off, because setSelected
     * checks for null before calling.
     */
    public void setOnContactSelectedChangeListener(OnContactSelectedChangeListener listener) {
        this.onContactSelectedChangeListener = listener;
    }

    public void setOnContactIsSportlerUserChangeListener(OnContactIsSportlerUserChangeListener listener) {
        this.onContactIsSportlerUserChangeListener = listener;
    }

    @Exclude
    public String getLocalId() { return this.localId; }

    @Exclude
    public void setId(String id) { this.id = id; }

    @Exclude
    public String getId() { return this.id; }

    public String getDisplayName() { return this.displayName; }

    public String getPhotoId() { return this.photoId; }

    /**
     * Lowercases on every read and dereferences email, so calling it on an entry without an
     * address throws.
     */
    public String getEmail() { return this.email.toLowerCase(); }

    @Exclude
    public void setDisplayName(String displayName) { this.displayName = displayName; }

    @Exclude
    public void setPhotoId(String photoId) { this.photoId = photoId; }

    @Exclude
    public boolean getIsSelected() { return this.selected; }

    /**
     * Stores the flag first, then notifies the listener with the new value, the caller's
     * programmatically flag and this entry. It fires even when the value is unchanged, so
     * listeners must tolerate repeated calls.
     */
    @Exclude
    public void setSelected(boolean selected, boolean programmatically) {
        this.selected = selected;
        if (this.onContactSelectedChangeListener != null)
            this.onContactSelectedChangeListener.onContactSelectedChanged(selected, programmatically, this);
    }

    @Exclude
    public boolean getIsSportlerUser() { return this.isSportlerUser; }

    /**
     * Follows the same pattern as setSelected: it stores the flag, then notifies with the new
     * value and this entry, whether or not the value changed.
     */
    @Exclude
    public void setIsSportlerUser(boolean isSportlerUser) {
        this.isSportlerUser = isSportlerUser;
        if (this.onContactIsSportlerUserChangeListener != null)
            this.onContactIsSportlerUserChangeListener.onIsSportlerUserChange(isSportlerUser, this);
    }

    public ContactEntry() {
        // required for Firebase
    }

    public ContactEntry(String localId, String displayName, String photoId, String email) {
        // Rejects an empty email as well as a null one, since email is the identity used by equals
        // and hashCode. The value is stored lowercased, so later comparisons ignore case.
        if (email == null || email.isEmpty())
            throw new IllegalArgumentException("Contact email cannot be null!");

        this.localId = localId;
        this.displayName = displayName;
        this.photoId = photoId;
        this.email = email.toLowerCase();
        this.selected = false;
        this.isSportlerUser = false;
    }

    @Exclude
    public String getFirstName() {
        // Gets the first-name part of contact.displayName for notification messages.
        // Assumes that a space (' ') seperates first- and last-name.
        // Assumes that the display name always starts with the first name.
        if (this.displayName == null) {
            return "";
        } else {
            // The space must sit past index zero, so a name that starts with a space is returned
            // whole; for example, First Middle Last gives First, and a single word comes back
            // unchanged.
            if(this.displayName.indexOf(' ') > 0) {
                return this.displayName.substring(0, this.displayName.indexOf(' '));
            } else {
                return this.displayName;
            }
        }
    }

    @Exclude
    public boolean getIsManual() {
        // A contact with no local id, whether null or empty, counts as manual; this covers entries
        // made by the default constructor or with a null localId.
        return this.localId == null || this.localId.isEmpty();
    }

    @Exclude
    public String getEmailNamePart() {
        if (this.email == null || !this.email.contains("@"))
            return this.email;
        return this.email.substring(0, this.email.indexOf("@".toString()));
    }

    @Exclude
    public boolean hasMatchingEmail(ContactEntry contactEntry) {
        // Reads both email fields directly, so the argument itself must be non-null; a null
        // address on either side never matches.
        if (this.email == null || contactEntry.email == null)
            return false;

        // handle special emails like "name@gmail.com" AND "name@googlemail.com"
        if (TextTools.isGoogleAccountMail(this.email) && TextTools.isGoogleAccountMail(contactEntry.email)) {
            // When both are Google account addresses, only the part before the at sign is
            // compared; otherwise the full strings must be equal.
            return this.getEmailNamePart().equals(contactEntry.getEmailNamePart());
        }

        return this.email.equals(contactEntry.email);
    }

    @Override
    public boolean equals (Object other) {
        if (other == null)
            return false;
        // Compares by email alone, so two entries with different ids or names but the same address
        // are equal.
        if (other instanceof ContactEntry) {
            return this.hasMatchingEmail((ContactEntry)other);
        }
        return false;
    }

    @Override
    public int hashCode () {
        if (this.email == null)
            return 0;
        // Mirrors hasMatchingEmail: a Google account address hashes only its name part, so two
        // such addresses with the same name part, which equals treats as one contact, share a
        // hash. A null email hashes to zero.
        if (TextTools.isGoogleAccountMail(this.email))
            return this.getEmailNamePart().hashCode();
        return this.email.hashCode();
    }
}
