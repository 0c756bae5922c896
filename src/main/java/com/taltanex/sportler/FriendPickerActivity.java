package com.taltanex.sportler;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.PersistingManager;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.events.OnContactIsSportlerUserChangeListener;
import com.taltanex.sportler.shared.events.OnContactSelectedChangeListener;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.tooling.IntentTools;
import com.taltanex.sportler.view.FriendPickerItemDividerDecoration;
import com.taltanex.sportler.view.adapters.ContactListRecycleViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user choose friends among the device contacts and the manually added contacts. Saved
 * friends start selected and Sportler users are marked. A changed selection goes to the logger
 * service when the screen is left. Selected contacts that do not use Sportler can be invited.
 */
public class FriendPickerActivity extends ServiceBindingActivity {

    private static final String TAG = "FriendPickerActivity";
    private static final int REQUEST_CODE_READ_CONTACTS = 9003;

    /**
     * The adapter reads this list directly, so it is changed in place and the adapter notified.
     */
    private final List<ContactEntry> contactList = new ArrayList<>();
    private RecyclerView contactListRecyclerView;
    private ContactListRecycleViewAdapter recycleViewAdapter;
    private boolean isSelectionChanged = false;

    private final OnContactSelectedChangeListener onContactSelectedChangeListener = new OnContactSelectedChangeListener() {
        @Override
        public void onContactSelectedChanged(boolean willSelected, boolean locationOnly, ContactEntry contactEntry) {
            isSelectionChanged = true;
            notifyContactChanged(contactEntry);
        }
    };

    private final OnContactIsSportlerUserChangeListener onContactIsSportlerUserChangeListener = new OnContactIsSportlerUserChangeListener() {
        @Override
        public void onIsSportlerUserChange(boolean isSportlerUser, ContactEntry contactEntry) {
            notifyContactChanged(contactEntry);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_picker);

        contactListRecyclerView = findViewById(R.id.contactList);
        contactListRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        final int topMargin = getResources().getDimensionPixelSize(R.dimen.resort_list_horizontal_scroll_shadow_height);
        Drawable listDivider = ContextCompat.getDrawable(this, R.drawable.resort_list_list_divider);
        contactListRecyclerView.addItemDecoration(new FriendPickerItemDividerDecoration(topMargin, listDivider));

        // The subclass keeps manual contacts in the database as they are added or removed.
        recycleViewAdapter = new ContactListRecycleViewAdapter(contactList) {
            @Override
            public void manualContactAdded(ContactEntry contactEntry) {
                addManualContact(contactEntry);
            }

            @Override
            public void manualContactRemoved(ContactEntry contactEntry) {
                removeManualContact(contactEntry);
            }
        };
        contactListRecyclerView.setAdapter(recycleViewAdapter);

        findViewById(R.id.inviteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inviteFriends();
            }
        });

        // Without the permission only manual contacts and saved friends are listed. A grant
        // reloads the list.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_CODE_READ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_CODE_READ_CONTACTS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && getLoggerService() != null) {
            fillContactList();
        }
    }

    @Override
    public void onLoggerServiceConnected() {
        fillContactList();
    }

    @Override
    public void onPause() {
        // The service is still bound here, so the changed selection can be handed over.
        if (isSelectionChanged && getLoggerService() != null) {
            // Plain copies are handed over, so the stored friends hold no listeners of this screen.
            List<ContactEntry> selectedFriends = new ArrayList<>();
            for (ContactEntry contactEntry : contactList) {
                if (contactEntry.getIsSelected()) {
                    selectedFriends.add(new ContactEntry(contactEntry.getLocalId(), contactEntry.getDisplayName(), contactEntry.getPhotoId(), contactEntry.getEmail()));
                }
            }
            getLoggerService().selectedFriendsChanged(selectedFriends);
            isSelectionChanged = false;
        }
        super.onPause();
    }

    /**
     * Device contacts are read at once; manual contacts and the saved friends arrive in turn, and
     * the list is rebuilt when the saved friends are known.
     */
    private void fillContactList() {
        final List<ContactEntry> deviceContacts = loadDeviceContacts();
        final PersistingManager persistingManager = PersistingManager.getInstance();

        persistingManager.loadManualContacts(this, new iDataCallback<List<ContactEntry>>() {
            @Override
            public void onDataReady(final List<ContactEntry> manualContacts) {
                persistingManager.loadSelectedFriends(new iDataCallback<List<ContactEntry>>() {
                    @Override
                    public void onDataReady(List<ContactEntry> selectedFriends) {
                        showContacts(deviceContacts, manualContacts, selectedFriends);
                    }

                    @Override
                    public void onFailed(String reason) {
                        Log.e(TAG, "::fillContactList loading friends failed: " + reason);
                        FirebaseCrashlytics.getInstance().recordException(new SportlerException("Error loading selected friends: " + reason));
                    }
                });
            }

            @Override
            public void onFailed(String reason) {
                Log.e(TAG, "::fillContactList loading manual contacts failed: " + reason);
                FirebaseCrashlytics.getInstance().recordException(new SportlerException("Error loading manual contacts: " + reason));
            }
        });
    }

    /**
     * One entry per e-mail address of a device contact; addresses come from the e-mail data rows.
     */
    private List<ContactEntry> loadDeviceContacts() {
        List<ContactEntry> result = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return result;
        }

        String[] projection = {
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.PHOTO_ID,
                ContactsContract.CommonDataKinds.Email.ADDRESS
        };

        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String email = cursor.getString(3);

                    // A contact entry needs an address, so rows without one are skipped.
                    if (email != null && !email.isEmpty()) {
                        String photoId = cursor.isNull(2) ? null : String.valueOf(cursor.getLong(2));
                        result.add(new ContactEntry(String.valueOf(cursor.getLong(0)), cursor.getString(1), photoId, email));
                    }
                }
            } finally {
                cursor.close();
            }
        }

        return result;
    }

    private void showContacts(List<ContactEntry> deviceContacts, List<ContactEntry> manualContacts, List<ContactEntry> selectedFriends) {
        contactList.clear();

        // Each address is listed once: device contacts come first, then manual contacts. Saved
        // friends found in neither list are added as copies, so they can still be deselected.
        for (ContactEntry contactEntry : deviceContacts) {
            if (!contactList.contains(contactEntry)) {
                contactList.add(contactEntry);
            }
        }
        for (ContactEntry contactEntry : manualContacts) {
            if (!contactList.contains(contactEntry)) {
                contactList.add(contactEntry);
            }
        }
        for (ContactEntry friend : selectedFriends) {
            if (!contactList.contains(friend)) {
                contactList.add(new ContactEntry(null, friend.getDisplayName(), friend.getPhotoId(), friend.getEmail()));
            }
        }

        Collections.sort(contactList, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry first, ContactEntry second) {
                return getShownName(first).compareToIgnoreCase(getShownName(second));
            }
        });

        // Saved friends are selected before the listeners are set, so this is no change of the
        // selection.
        for (ContactEntry contactEntry : contactList) {
            if (selectedFriends.contains(contactEntry)) {
                contactEntry.setSelected(true, true);
            }
            contactEntry.setOnContactSelectedChangeListener(onContactSelectedChangeListener);
            contactEntry.setOnContactIsSportlerUserChangeListener(onContactIsSportlerUserChangeListener);
        }

        isSelectionChanged = false;
        recycleViewAdapter.notifyDataSetChanged();

        for (ContactEntry contactEntry : contactList) {
            markSportlerUser(contactEntry);
        }
    }

    private void markSportlerUser(final ContactEntry contactEntry) {
        PersistingManager.getInstance().loadUserInformation(contactEntry, new iDataCallback<UserInformation>() {
            @Override
            public void onDataReady(UserInformation userInformation) {
                // Contacts without a user record are no Sportler users.
                if (userInformation != null) {
                    contactEntry.setIsSportlerUser(true);
                }
            }

            @Override
            public void onFailed(String reason) {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException("Error loading user information: " + reason));
            }
        });
    }

    private void addManualContact(ContactEntry contactEntry) {
        // An address that is listed already is only selected.
        int index = contactList.indexOf(contactEntry);
        if (index >= 0) {
            contactList.get(index).setSelected(true, false);
            return;
        }

        PersistingManager.getInstance().storeManualContact(this, contactEntry);

        contactEntry.setOnContactSelectedChangeListener(onContactSelectedChangeListener);
        contactEntry.setOnContactIsSportlerUserChangeListener(onContactIsSportlerUserChangeListener);

        // The new contact goes to the top of the list, below the search header, and is selected.
        contactList.add(0, contactEntry);
        recycleViewAdapter.notifyItemInserted(1);
        contactEntry.setSelected(true, false);

        markSportlerUser(contactEntry);
    }

    private void removeManualContact(ContactEntry contactEntry) {
        PersistingManager.getInstance().deleteManualContact(this, contactEntry);

        int index = indexOfContact(contactEntry);
        if (index >= 0) {
            contactList.remove(index);
            recycleViewAdapter.notifyItemRemoved(index + 1);

            // A removed friend is also dropped from the saved friends.
            if (contactEntry.getIsSelected()) {
                isSelectionChanged = true;
            }
        }
    }

    private void notifyContactChanged(ContactEntry contactEntry) {
        int index = indexOfContact(contactEntry);
        // The search header takes adapter position 0.
        if (index >= 0) {
            recycleViewAdapter.notifyItemChanged(index + 1);
        }
    }

    /**
     * Looks the entry itself up, not an entry with a matching address.
     */
    private int indexOfContact(ContactEntry contactEntry) {
        for (int index = 0; index < contactList.size(); index++) {
            if (contactList.get(index) == contactEntry) {
                return index;
            }
        }
        return -1;
    }

    private static String getShownName(ContactEntry contactEntry) {
        return contactEntry.getDisplayName() == null || contactEntry.getDisplayName().isEmpty() ? contactEntry.getEmail() : contactEntry.getDisplayName();
    }

    /**
     * Selected contacts that do not use Sportler are the recipients. With none, the invitation
     * goes out without recipients.
     */
    private void inviteFriends() {
        List<String> emails = new ArrayList<>();
        for (ContactEntry contactEntry : contactList) {
            if (contactEntry.getIsSelected() && !contactEntry.getIsSportlerUser()) {
                emails.add(contactEntry.getEmail());
            }
        }

        Intent inviteIntent = IntentTools.generateInviteIntent(this, emails.isEmpty() ? null : emails.toArray(new String[0]));
        startActivity(Intent.createChooser(inviteIntent, getString(R.string.friends_picker_invite_chooser_title)));
    }
}
