/*
 * Reads and writes the app's Firebase Realtime Database tree (users, friends, locations,
 * leaderboard, resorts, files) and its Cloud Storage bucket, and reports most results through
 * iDataCallback or iTaskCallback. A contact is looked up by id or, without one, by email, and the
 * batch loader runs one lookup per contact and reports once all of them have answered. Leaderboard
 * and location listeners are kept in two maps of query/listener pairs so that a later remove call
 * can detach them. Leaderboard data lives under
 * leaderboard/{day|week}/{altitude|distance|speed}/{userId}, and migrating or deleting a user
 * whose email has several entries copies or removes that same layout. Profile images are fetched
 * with Picasso, uploaded as PNG under userData/{userId} and indexed under files/{userId}, and the
 * delete paths read that index to find the storage objects.
 */
package com.taltanex.sportler.managers.persisting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.DateUtils;
import android.util.Pair;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.taltanex.sportler.SportlerApplication;
import com.taltanex.sportler.State;
import com.taltanex.sportler.logoutput.Log;
import com.taltanex.sportler.managers.LeaderboardManager;
import com.taltanex.sportler.managers.support.LeaderboardKey;
import com.taltanex.sportler.shared.ExceptionStrings;
import com.taltanex.sportler.shared.data.ContactEntry;
import com.taltanex.sportler.shared.data.FirebaseStorageFile;
import com.taltanex.sportler.shared.data.LeaderboardEntryData;
import com.taltanex.sportler.shared.data.LiftEntry;
import com.taltanex.sportler.shared.data.LocationEntry;
import com.taltanex.sportler.shared.data.LocationSharingEntryData;
import com.taltanex.sportler.shared.data.PisteEntry;
import com.taltanex.sportler.shared.data.ResortEntry;
import com.taltanex.sportler.shared.data.UserInformation;
import com.taltanex.sportler.shared.exceptions.SportlerException;
import com.taltanex.sportler.shared.interfaces.iDataCallback;
import com.taltanex.sportler.shared.interfaces.iTaskCallback;
import com.taltanex.sportler.tooling.BitmapTools;
import com.taltanex.sportler.tooling.FirebaseUserTools;
import com.taltanex.sportler.tooling.TextTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class that provides the means for firebase query and persistence.
 */
public class FirebasePersister {
    /**
     * Log tag used for the debug and error messages written by this class.
     */
    private final static String TAG = "FirebasePersister";

    /**
     * Root of the Realtime Database; every database path in this class is built from it with
     * child().
     */
    private DatabaseReference databaseReference;
    /**
     * Root of Cloud Storage; user files live under userData/{userId}/{fileName}, the layout that
     * both the upload and the delete paths use.
     */
    private StorageReference storageReference;

    /**
     * Persistent location listeners keyed by the watched user id, so that
     * removeUserLocationListener can find and detach them. A second add for the same id replaces
     * the entry, and then only the newest pair can be reached.
     */
    private final Map<String, QueryListenerPair>        stringQueryListenerPairMap          = new HashMap<>();
    /**
     * Persistent leaderboard listeners keyed by LeaderboardKey, looked up through that key's
     * equals and hashCode. Entries stay in the map after removal with both fields nulled, so a
     * later add reuses the same pair object.
     */
    private final Map<LeaderboardKey, QueryListenerPair> leaderboardKeyQueryListenerPairMap = new HashMap<>();

    /**
     * Holds the Picasso target while an image load runs, because Picasso keeps only a weak
     * reference to a Target and it could otherwise be collected before a callback fires. Both load
     * outcomes clear it.
     */
    private Target targetReference;

    /**
     * Gets the database and storage roots at construction, so Firebase must already be initialised
     * when an instance is created.
     */
    public FirebasePersister() {
        initFirebase();
    }

    private void initFirebase() {
        databaseReference = FirebaseDatabase.getInstance().getReference();
        storageReference  = FirebaseStorage.getInstance().getReference();
    }

    /**
     * Loads the user information for every given contact and reports the contacts that have a user entry.
     */
    public void loadUserInformation(final List<ContactEntry> contactEntryList, final iDataCallback<List<Pair<ContactEntry, UserInformation>>> callback) {
        // Shared by all per-contact callbacks and handed over as it is once every lookup has
        // answered.
        final List<Pair<ContactEntry, UserInformation>> result = new ArrayList<>();

        // With an empty list the result is reported at once and the loop below does not run, so
        // the callback fires once with an empty list.
        if (contactEntryList.size() == 0) { callback.onDataReady(result); }

        // Counts outstanding lookups. Each successful answer decrements it, and the answer that
        // brings it to zero delivers the list. For example, with three contacts the first two
        // answers leave it at 1 and the third brings it to 0 and triggers onDataReady.
        final AtomicInteger counter = new AtomicInteger(contactEntryList.size());
        for (final ContactEntry individualContactEntry : contactEntryList) {
            loadUserInformation(individualContactEntry, new iDataCallback<UserInformation>() {
                @Override
                public void onDataReady(UserInformation data) {
                    if (data != null) {
                        // Contacts without a user entry are left out. Pairs are added in the order
                        // the answers arrive, not in list order. The contact gets the user's id,
                        // which callers read whichever of them loaded it first.
                        individualContactEntry.setId(data.getId());
                        result.add(new Pair<>(individualContactEntry, data));
                    }
                    if (counter.decrementAndGet() == 0) {
                        callback.onDataReady(result);
                    }
                }

                @Override
                public void onFailed(String errorMessage) {
                    // Each failing lookup forwards its own message and skips the countdown, so
                    // after any failure the counter stays above zero.
                    callback.onFailed(errorMessage);
                }
            });
        }
    }

    /**
     * Prefers a direct lookup by id; only a contact with a null or empty id is searched by email.
     */
    public void loadUserInformation(final ContactEntry contactEntry, final iDataCallback<UserInformation> callback) {
        if (contactEntry.getId() != null && !contactEntry.getId().isEmpty()) {
            loadUserInformation(contactEntry.getId(), callback);
        } else {
            loadUserInformationByEmail(contactEntry.getEmail(), callback);
        }
    }


    /**
     * Single read of users/{userId}. A node with no children, absent or empty, is reported as null
     * data rather than as a failure, and the batch loader relies on that to leave the contact out.
     */
    public void loadUserInformation(final String userId, final iDataCallback<UserInformation> callback) {
        databaseReference
                .child("users")
                .child(userId)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.getChildrenCount() > 0) {
                                    UserInformation user = dataSnapshot.getValue(UserInformation.class);
                                    callback.onDataReady(user);
                                } else {
                                    callback.onDataReady(null);
                                }
                            }

                            @Override public void onCancelled(DatabaseError databaseError) {
                                callback.onFailed(databaseError.getMessage());
                            }
                        }
                );
    }

    public void loadUserInformationByEmail(final String email, final iDataCallback<UserInformation> callback) {
        if (TextTools.isGoogleAccountMail(email)) {
            String emailToQuery = getEmailNamePart(email) + "@gmail.com";
            databaseReference.child("users").orderByChild("email").equalTo(emailToQuery).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snap) {
                    if (snap.getChildrenCount() != 0) {
                        // Should actually be only one...
                        UserInformation userEntry = snap.getChildren().iterator().next().getValue(UserInformation.class);
                        callback.onDataReady(userEntry);
                    } else {
                        // This second query runs only after the first one returned no children, so
                        // a lookup issues at most two queries.
                        String emailToQuery = getEmailNamePart(email) + "@googlemail.com";
                        databaseReference.child("users").orderByChild("email").equalTo(emailToQuery).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot snap) {
                                if (snap.getChildrenCount() != 0) {
                                    // Should actually be only one...
                                    UserInformation userEntry = snap.getChildren().iterator().next().getValue(UserInformation.class);
                                    callback.onDataReady(userEntry);
                                } else {
                                    callback.onDataReady(null);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                callback.onFailed(databaseError.getMessage());
                            }
                        });
                    }
                }


                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.onFailed(databaseError.getMessage());
                }
            });
        } else {
            // Non-Google addresses are matched exactly, so any difference in case or spelling
            // gives no match.
            databaseReference.child("users").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snap) {
                    if (snap.getChildrenCount() != 0) {
                        // Should actually be only one...
                        UserInformation userEntry = snap.getChildren().iterator().next().getValue(UserInformation.class);
                        callback.onDataReady(userEntry);
                    } else {
                        callback.onDataReady(null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.onFailed(databaseError.getMessage());
                }
            });
        }
    }

    /**
     * Returns the text before the first '@', the whole string when it has no '@', and null for
     * null input.
     */
    private String getEmailNamePart(final String email) {
        String result = email;
        if (email != null) {
            if (email.contains("@")) {
                result = email.substring(0, email.indexOf("@".toString()));
            }
        }
        return result;
    }

    /**
     * setValue replaces the whole users/{id} node with the object's fields. The completion
     * listener is empty, so a failed write is not reported.
     */
    public void storeUserInformation(UserInformation loggedInUser) {
        databaseReference.child("users").child(loggedInUser.getId()).setValue(loggedInUser).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
            }
        });
    }

    /**
     * Starts the cleanup and calls onTaskCompleted as soon as the query answers, without waiting
     * for the copies and deletions it started. With zero or one matching entry nothing changes. A
     * query error is passed to onTaskFailed.
     */
    public void migrateOldUserInformation(final UserInformation updatedUserInformation, final iTaskCallback callback) {
        // With exactly one other entry for the same email, its data is migrated to the given user.
        //  With more entries, all other entries are deleted.
        databaseReference.child("users")
                .orderByChild("email")
                .equalTo(updatedUserInformation.getEmail())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snap) {
                        if (snap.getChildrenCount() >= 2) {
                            if (snap.getChildrenCount() == 2) {
                                // Only one old entry -> migrate data and delete old entry.
                                for (DataSnapshot child : snap.getChildren()) {
                                    // Picks the entry whose node key differs from the given user's
                                    // id. With two matches this expects the given user to be one
                                    // of them; if it is not, both entries are migrated.
                                    if (!child.getKey().contentEquals(updatedUserInformation.getId())) {
                                        String newUserId = updatedUserInformation.getId();
                                        String oldUserId = child.getKey();
                                        migrateOldUserDataToNewUser(newUserId, oldUserId);
                                    }
                                }
                            } else if (snap.getChildrenCount() > 2) {
                                // Users spawning incorrectly from same email.
                                for (DataSnapshot child : snap.getChildren()) {
                                    if (child == null) { break; }
                                    UserInformation oldUserInformation = child.getValue(UserInformation.class);
                                    // Compares the id stored inside each entry, not the node key
                                    // that the two-entry branch uses.
                                    if (!oldUserInformation.getId().equals(updatedUserInformation.getId())) {
                                        deleteUserInformation(oldUserInformation);
                                    }
                                }
                            }
                        }
                        // Reached once the branches have only issued their writes; those writes
                        // are not awaited.
                        callback.onTaskCompleted();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.onTaskFailed(databaseError.getMessage());
                    }
                });
    }

    /**
     * Removes the old users entry. It then copies the old user's friends, locations and six
     * leaderboard nodes onto the new id, using one read followed by one write for each, and
     * finally deletes the old user's stored files. The copied source nodes under friends,
     * locations and leaderboard stay in place, the files are not copied to the new user, and read
     * errors in every step are ignored.
     */
    private void migrateOldUserDataToNewUser(final String newUserId, final String oldUserId) {
        // This removal does not touch the other trees that are copied below, so its order relative
        // to the copies does not matter.
        databaseReference.child("users").child(oldUserId).removeValue();

        databaseReference.child("friends").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    // Overwrites whatever the new user already has under friends with the old
                    // user's list.
                    databaseReference.child("friends").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        databaseReference.child("locations").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    // The new user's current location node is likewise replaced by the old one.
                    databaseReference.child("locations").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // The six leaderboard paths follow
        // leaderboard/{day|week}/{altitude|distance|speed}/{userId}, the layout that getPeriodRef
        // and getTypeRef build. A new period or type would need one more copy here and one more
        // removal in deleteUserInformation.
        databaseReference.child("leaderboard").child("day").child("altitude").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    // Unlike updateLeaderboard, the copy replaces the new user's entry without
                    // comparing values or dates.
                    databaseReference.child("leaderboard").child("day").child("altitude").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        databaseReference.child("leaderboard").child("day").child("distance").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    databaseReference.child("leaderboard").child("day").child("distance").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        databaseReference.child("leaderboard").child("day").child("speed").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    databaseReference.child("leaderboard").child("day").child("speed").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        databaseReference.child("leaderboard").child("week").child("altitude").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    databaseReference.child("leaderboard").child("week").child("altitude").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        databaseReference.child("leaderboard").child("week").child("distance").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    databaseReference.child("leaderboard").child("week").child("distance").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        databaseReference.child("leaderboard").child("week").child("speed").child(oldUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    Object value = dataSnapshot.getValue();
                    databaseReference.child("leaderboard").child("week").child("speed").child(newUserId).setValue(value);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // files/{userId} indexes the storage objects written by registerFileOnFirebaseStorage;
        // each child holds a FirebaseStorageFile whose name locates its object.
        final DatabaseReference userFilesDBref = databaseReference.child("files").child(oldUserId);
        userFilesDBref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot fileChild : dataSnapshot.getChildren()) {
                    FirebaseStorageFile dataSnapshotValue = fileChild.getValue(FirebaseStorageFile.class);

                    // The object path is userData/{oldUserId}/{name}, where
                    // storeProfileImageInStorage uploads; the path field stored in the entry is
                    // not read here.
                    storageReference
                            .child("userData")
                            .child(oldUserId)
                            .child(dataSnapshotValue.getName())
                            .delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "onSuccess: folder deleted");

                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            // Failures are only recorded and logged; the index below is removed
                            // either way.
                            FirebaseCrashlytics.getInstance().recordException(exception);
                            Log.d(TAG, "onFailure: could not delete folder");

                        }
                    });
                }
                // Issued right after the deletes are started, not after they finish, so the index
                // is gone even for objects whose deletion fails later.
                userFilesDBref.removeValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Removes the same nine database paths that migration reads (users, friends, locations and the
     * six leaderboard nodes), then the storage files listed under files/{userId} and that index
     * itself. Every removal is started without waiting for its result.
     */
    private void deleteUserInformation(UserInformation oldUserInformation) {
        String oldUserId = oldUserInformation.getId();

        databaseReference.child("users").child(oldUserId).removeValue();
        databaseReference.child("friends").child(oldUserId).removeValue();
        databaseReference.child("locations").child(oldUserId).removeValue();
        databaseReference.child("leaderboard").child("day").child("altitude").child(oldUserId).removeValue();
        databaseReference.child("leaderboard").child("day").child("distance").child(oldUserId).removeValue();
        databaseReference.child("leaderboard").child("day").child("speed").child(oldUserId).removeValue();
        databaseReference.child("leaderboard").child("week").child("altitude").child(oldUserId).removeValue();
        databaseReference.child("leaderboard").child("week").child("distance").child(oldUserId).removeValue();
        databaseReference.child("leaderboard").child("week").child("speed").child(oldUserId).removeValue();
        final DatabaseReference userFilesDBref = databaseReference.child("files").child(oldUserId);
        userFilesDBref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot fileChild : dataSnapshot.getChildren()) {
                    FirebaseStorageFile dataSnapshotValue = fileChild.getValue(FirebaseStorageFile.class);

                    storageReference
                            .child("userData")
                            .child(oldUserId)
                            .child(dataSnapshotValue.getName())
                            .delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.d(TAG, "onSuccess: folder deleted");
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            FirebaseCrashlytics.getInstance().recordException(exception);
                            Log.d(TAG, "onFailure: could not delete folder");

                        }
                    });
                }
                userFilesDBref.removeValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * One-time read of locations/{userId}. A missing node deserialises to null and is reported as
     * onFailed(null), a failure with no message. A null or empty id fails at once without any
     * query.
     */
    public void loadUserLocation(final String userId, final iDataCallback<LocationSharingEntryData> callback) {
        if (userId != null && !userId.isEmpty()) {
            ValueEventListener eventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    LocationSharingEntryData userLocationEntry = dataSnapshot.getValue(LocationSharingEntryData.class);
                    if (userLocationEntry != null) {
                        callback.onDataReady(userLocationEntry);
                    } else {
                        callback.onFailed(null);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.onFailed(databaseError.getMessage());
                }
            };

            databaseReference
                    .child("locations")
                    .child(userId)
                    .addListenerForSingleValueEvent(eventListener);
        } else {
            callback.onFailed(ExceptionStrings.error_loading_user_location_user_id_is_null);
        }
    }

    /**
     * Writes under the signed-in user's uid, not under an id taken from the entry, and replaces
     * the whole node. With no signed-in user the call does nothing.
     */
    public void storeUserLocation(LocationSharingEntryData locationEntry) {
        FirebaseUser firebaseUser = FirebaseUserTools.getFirebaseUser();
        if (firebaseUser != null) {
            databaseReference
                    .child("locations")
                    .child(firebaseUser.getUid())
                    .setValue(locationEntry);
        }
    }

    /**
     * Attaches a persistent listener that is called with the current value and then on every
     * change. Changes that arrive while location sharing is off or the user is signed out are
     * dropped without any callback. The pair is stored so that removeUserLocationListener can
     * detach it later.
     */
    public void addUserLocationListener(final String userId, final iDataCallback<LocationSharingEntryData> callback) {
        if (userId != null && !userId.isEmpty()) {
            ValueEventListener eventListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (State.getLocationSharingIsActive() && State.UserIsSignedIn.get()) {
                        LocationSharingEntryData userLocationEntry = dataSnapshot.getValue(LocationSharingEntryData.class);
                        if (userLocationEntry != null) {
                            callback.onDataReady(userLocationEntry);
                        } else {
                            callback.onFailed(null);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    callback.onFailed(databaseError.getMessage());
                }
            };

            DatabaseReference queryRef = databaseReference.child("locations").child(userId);
            queryRef
                    .addValueEventListener(eventListener);
            stringQueryListenerPairMap.put(userId, new QueryListenerPair(queryRef, eventListener));
        } else {
            callback.onFailed("User id is null or empty");
        }
    }

    /**
     * Detaches the listener and nulls the pair but keeps the map entry. An unknown id returns at
     * once, and a repeated call for the same id does nothing.
     */
    public void removeUserLocationListener(final String userId) {
        if (!stringQueryListenerPairMap.containsKey(userId)) { return; }

        QueryListenerPair listenerPair = stringQueryListenerPairMap.get(userId);

        if (listenerPair.queryRef != null && listenerPair.listener != null) {
            listenerPair.queryRef.removeEventListener(listenerPair.listener);
            listenerPair.listener = null;
            listenerPair.queryRef = null;
        }
    }

    /**
     * Reads the signed-in user's friends node once and deserialises each child as a ContactEntry,
     * in the order the database returns them. When the state flag says signed out or there is no
     * Firebase user, the result is onFailed(null).
     */
    public void loadSelectedFriends(final iDataCallback<List<ContactEntry>> callback) {
        if (State.UserIsSignedIn.get() && FirebaseUserTools.getFirebaseUser() != null) {
            databaseReference
                    .child("friends")
                    .child(FirebaseUserTools.getFirebaseUser().getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            List<ContactEntry> result = new ArrayList<>();

                            for (DataSnapshot child : dataSnapshot.getChildren()) {
                                result.add(child.getValue(ContactEntry.class));
                            }
                            callback.onDataReady(result);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            if (databaseError.getCode() == DatabaseError.PERMISSION_DENIED) {
                                // Fall back to an empty list when access is denied.
                                callback.onDataReady(new ArrayList<>());
                            } else {
                                callback.onFailed(databaseError.getMessage());
                            }
                        }
                    });
        } else {
            callback.onFailed(null);
        }
    }

    /**
     * Rebuilds the whole friends/{userId} node from the list. Entries get the keys "0", "1" and so
     * on in list order, so friends missing from the list are removed and positions shift. Empty
     * display names and photo ids are left out, while email is always written.
     */
    public void storeSelectedFriends(String userId, final List<ContactEntry> contactEntries) {
        DatabaseReference dataPathToClear = databaseReference.child("friends").child(userId);

        Map<String, Object> childUpdates = new HashMap<>();

        int index = 0;
        for (ContactEntry entry : contactEntries) {
            Map<String, Object> friend = new HashMap<>();
            if (entry.getDisplayName() != null && !entry.getDisplayName().isEmpty()) {
                friend.put("displayName", entry.getDisplayName());
            }
            friend.put("email", entry.getEmail());
            if (entry.getPhotoId() != null && !entry.getPhotoId().isEmpty()) {
                friend.put("photoId", entry.getPhotoId());
            }

            childUpdates.put(String.valueOf(index++), friend);
        }
        // A single setValue replaces the node as a whole rather than updating single children.
        dataPathToClear.setValue(childUpdates);
    }

    /**
     * Reads the whole resorts tree once and builds each ResortEntry by hand from raw values
     * instead of automatic mapping. Each resort is expected to have id and name children;
     * areaBounds, lifts and pistes may be missing and then become empty lists.
     */
    public void loadResortList(final iDataCallback<List<ResortEntry>> callback) {
        databaseReference
                .child("resorts")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        List<ResortEntry> result = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            String id                      = child.child("id").getValue().toString();
                            String name                    = child.child("name").getValue().toString();
                            ArrayList<LocationEntry> areaBounds = loadResortList_ParseLocationEntries(child.child("areaBounds").getValue());
                            ArrayList<LiftEntry> lifts          = loadResortList_Lifts(child.child("lifts").getValue());
                            ArrayList<PisteEntry> pistes        = loadResortList_Pistes(child.child("pistes").getValue());

                            result.add(new ResortEntry(id, name, areaBounds, lifts, pistes));
                        }
                        callback.onDataReady(result);
                    }

                    // Only a list value is parsed; anything else, including null for a missing
                    // child, gives an empty list. Each element is passed to LocationEntry(String),
                    // so elements are expected to be strings.
                    private ArrayList<LocationEntry> loadResortList_ParseLocationEntries(Object snapshotObject)
                    {
                        ArrayList<LocationEntry> result = new ArrayList<>();
                        if (snapshotObject instanceof ArrayList) {
                            @SuppressWarnings("unchecked") ArrayList<String> snapshotObjectArrayList = (ArrayList<String>) snapshotObject;
                            if (snapshotObjectArrayList != null) {
                                for (int i = 0; i < snapshotObjectArrayList.size(); ++i) {
                                    result.add(new LocationEntry(snapshotObjectArrayList.get(i)));
                                }
                            }
                        }
                        return result;
                    }

                    // Each lift map is expected to hold id, name, type and capacity, and type
                    // becomes the category. Capacity is parsed from the value's text, so a stored
                    // 6 becomes the int 6. A missing path gives an empty list.
                    private ArrayList<LiftEntry> loadResortList_Lifts(Object snapshotObject1) {
                        ArrayList<LiftEntry> result = new ArrayList<>();
                        if (snapshotObject1 instanceof ArrayList) {
                            @SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> snapshotObjectMap = (ArrayList<HashMap<String, Object>>) snapshotObject1;
                            if (snapshotObjectMap != null) {
                                for (int i = 0; i < snapshotObjectMap.size(); ++i) {
                                    String        id       = snapshotObjectMap.get(i).get("id").toString();
                                    String        name     = snapshotObjectMap.get(i).get("name").toString();
                                    String        category = snapshotObjectMap.get(i).get("type").toString();
                                    int           capacity = Integer.parseInt(snapshotObjectMap.get(i).get("capacity").toString());
                                    ArrayList<LocationEntry> path = loadResortList_ParseLocationEntries(snapshotObjectMap.get(i).get("path"));

                                    result.add(new LiftEntry(id, name, category, capacity, path));
                                }
                            }
                        }
                        return result;
                    }

                    // Same shape as the lifts, with difficulty read as the grading and no
                    // capacity.
                    private ArrayList<PisteEntry> loadResortList_Pistes(Object snapshotObject2) {
                        ArrayList<PisteEntry> result = new ArrayList<>();
                        if (snapshotObject2 instanceof ArrayList) {
                            @SuppressWarnings("unchecked") ArrayList<HashMap<String, Object>> snapshotObjectMap1 = (ArrayList<HashMap<String, Object>>) snapshotObject2;
                            if (snapshotObjectMap1 != null) {
                                for (int i = 0; i < snapshotObjectMap1.size(); ++i) {
                                    String        id       = snapshotObjectMap1.get(i).get("id").toString();
                                    String        name     = snapshotObjectMap1.get(i).get("name").toString();
                                    String        category = snapshotObjectMap1.get(i).get("type").toString();
                                    String        grading  = snapshotObjectMap1.get(i).get("difficulty").toString();
                                    ArrayList<LocationEntry> path    = loadResortList_ParseLocationEntries(snapshotObjectMap1.get(i).get("path"));

                                    result.add(new PisteEntry(id, name, category, grading, path));
                                }
                            }
                        }
                        return result;
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        callback.onFailed(databaseError.getMessage());
                    }
                });

    }

    /**
     * One-time read of the entry at the key's path. The path builders throw
     * IllegalArgumentException for the All period or type, so callers must pass specific
     * selections. An entry dated before the period start arrives as null data.
     */
    public void fetchLeaderboard(final LeaderboardKey leaderboardKey, final iDataCallback<LeaderboardEntryData> callback) {
        Query queryRef = getQueryReference(leaderboardKey);
        queryRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                LeaderboardEntryData data = readLeaderboardData(snapshot, leaderboardKey.periodSelection);
                callback.onDataReady(data);
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                callback.onFailed(firebaseError.getMessage());
            }
        });
    }

    /**
     * Returns null for a missing node or for an entry dated before the period start. For Day the
     * start is today at 00:00. For Week it is midnight six days back, so the window covers today
     * and the six days before it; on a Wednesday, for example, the cutoff is the previous Thursday
     * at 00:00.
     */
    private LeaderboardEntryData readLeaderboardData(DataSnapshot snapshot, LeaderboardManager.LeaderboardPeriodSelection period) {
        if (snapshot.getValue() == null) { return null; }

        LeaderboardEntryData leaderboardEntryData = snapshot.getValue(LeaderboardEntryData.class);
        if (leaderboardEntryData == null) { return null; }
        // Entries older than the start of the selected period are discarded.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, (period == LeaderboardManager.LeaderboardPeriodSelection.Day ? 0 : -6));
        // Keeps the date and zeroes hour, minute and second; the millisecond field keeps its
        // current value.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        if (leaderboardEntryData.getDate() < calendar.getTimeInMillis()) {
            return null;
        } else {
            // The period is not part of the stored data, so it is taken from the caller's
            // selection.
            leaderboardEntryData.setPeriod(period);
            return leaderboardEntryData;
        }
    }

    /**
     * Read-then-write update. It writes the new entry when none exists, when the stored one is
     * outdated for its period, or when the new value is strictly higher.
     */
    public void updateLeaderboard(final LeaderboardEntryData leaderboardEntryData) {
        // The key comes from the entry's id, period and type; an All period or type throws in the
        // path builders before any read.
        final DatabaseReference leaderboardFirebaseRef = getDatabaseReference(new LeaderboardKey(
                leaderboardEntryData.getId(),
                leaderboardEntryData.getPeriod(),
                leaderboardEntryData.getEntryType()));
        leaderboardFirebaseRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot querySnapshot) {
                if (!querySnapshot.exists()) {
                    // No leaderboard entry at the moment; write current score and finish.
                    leaderboardFirebaseRef.setValue(leaderboardEntryData);
                } else { // A record was found.
                    // Leaderboard entry exists, we need to compare the current entry with querySnapshot.getValue().
                    LeaderboardEntryData dataFromFirebase = querySnapshot.getValue(LeaderboardEntryData.class);

                    dataFromFirebase.setPeriod(leaderboardEntryData.getPeriod()); // setPeriod. It won't have been stored.

                    boolean acceptNewValues = false;
                    switch (dataFromFirebase.getPeriod()) {
                        case Day:
                            // For Day, a stored entry not dated today counts as outdated, whatever
                            // its value.
                            acceptNewValues = !DateUtils.isToday(dataFromFirebase.getDate());
                            break;

                        case Week:
                            // over a week old?
                            long delta = System.currentTimeMillis() - dataFromFirebase.getDate();
                            // Week entries count as outdated after seven whole days. Stored 8 days
                            // ago gives toDays = 8 and is replaced; stored 6 days and 23 hours ago
                            // gives 6, so only a higher value replaces it. This rule differs from
                            // the midnight-six-days-back cutoff in readLeaderboardData.
                            if (TimeUnit.MILLISECONDS.toDays(delta) >= 7.f) {
                                acceptNewValues = true;
                            }
                            break;
                        default:
                            break;
                    }

                    // With equal values the stored entry and its older date are kept.
                    if (acceptNewValues || leaderboardEntryData.getValue() > dataFromFirebase.getValue()) {
                        leaderboardFirebaseRef.setValue(leaderboardEntryData);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                // Errors are only logged; no callback exists to report them.
                Log.e(TAG, firebaseError.getMessage());
            }
        });
    }

    /**
     * Returns the same reference viewed as a Query, so listeners and one-time reads share one path
     * builder.
     */
    private Query getQueryReference(final LeaderboardKey leaderboardKey) {
        return getDatabaseReference(leaderboardKey);
    }

    /**
     * Builds leaderboard/{day|week}/{altitude|distance|speed}/{userId}; a Week/Speed key for user
     * u, for example, gives leaderboard/week/speed/u. It throws IllegalArgumentException for All
     * and returns null when the period or type is not handled.
     */
    private DatabaseReference getDatabaseReference(final LeaderboardKey leaderboardKey) {
        // Get period part from period selection.
        DatabaseReference leaderboardPeriodRef = getPeriodRef(leaderboardKey.periodSelection);
        if (leaderboardPeriodRef == null) { return null; }

        DatabaseReference leaderboardTypeRef = getTypeRef(leaderboardPeriodRef, leaderboardKey.typeSelection);
        if (leaderboardTypeRef == null) { return null; }

        return leaderboardTypeRef.child(leaderboardKey.userId);
    }

    /**
     * Only Day and Week map to a node. All throws before the switch, and any other value is logged
     * and gives null.
     */
    private DatabaseReference getPeriodRef(final LeaderboardManager.LeaderboardPeriodSelection leaderboardPeriod) {
        if (leaderboardPeriod == LeaderboardManager.LeaderboardPeriodSelection.All) {
            throw new IllegalArgumentException("Illegal period selection '" + leaderboardPeriod + "'. Period must be specific (day, week)");
        }
        DatabaseReference queryRef = databaseReference.child("leaderboard");
        switch (leaderboardPeriod) {
            case Day: return queryRef.child("day");
            case Week: return queryRef.child("week");
            // Cannot query for 'All' periods at the moment.
            default:
                Log.e(TAG, "Uknkonwn leaderboard period '" + leaderboardPeriod + "'");
                return null;
        }
    }

    /**
     * Same pattern for types: Altitude, Distance and Speed map to nodes, All throws, and any other
     * value is logged and gives null.
     */
    private DatabaseReference getTypeRef(final DatabaseReference leaderboardPeriodRef, final LeaderboardManager.LeaderboardTypeSelection leaderboardType) {
        if (leaderboardType == LeaderboardManager.LeaderboardTypeSelection.All) {
            throw new IllegalArgumentException("Illegal type selection '" + leaderboardType + "'. Type must be specific (altitude, distance, speed)");
        }

        switch (leaderboardType) {
            case Altitude: return leaderboardPeriodRef.child("altitude");
            case Distance: return leaderboardPeriodRef.child("distance");
            case Speed: return leaderboardPeriodRef.child("speed");
            // Cannot query for 'All' types at the moment.
            default:
                Log.e(TAG, "Uknkonwn leaderboard type '" + leaderboardType + "'");
                return null;
        }
    }

    /**
     * Attaches at most one persistent listener per key. When the pair already holds a listener,
     * the call attaches nothing and the new callback is never used. After
     * removeLeaderboardListener has nulled the pair, a new add attaches a fresh listener with the
     * new callback. A key whose path resolves to null attaches nothing and reports nothing.
     */
    public void addLeaderboardListener(final LeaderboardKey key, final iDataCallback<LeaderboardEntryData> callback) {
        if (!leaderboardKeyQueryListenerPairMap.containsKey(key)) {
            leaderboardKeyQueryListenerPairMap.put(key, new QueryListenerPair());
        }

        QueryListenerPair listenerPair = leaderboardKeyQueryListenerPairMap.get(key);
        // The path is resolved only when the pair has no query yet, which happens on first use or
        // after a removal.
        if (listenerPair.queryRef == null) {
            listenerPair.queryRef = getQueryReference(key);
        }

        if (listenerPair.queryRef != null && listenerPair.listener == null) {
            listenerPair.listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // Every change goes through the period filter, so an outdated entry arrives as
                    // null data.
                    LeaderboardEntryData data = readLeaderboardData(snapshot, key.periodSelection);
                    callback.onDataReady(data);
                }

                @Override
                public void onCancelled(DatabaseError firebaseError) {
                    callback.onFailed(firebaseError.getMessage());
                }
            };

            listenerPair.queryRef.addValueEventListener(listenerPair.listener);
        }
    }

    /**
     * Detaches the listener and clears the pair but keeps the map entry for reuse by
     * addLeaderboardListener.
     */
    public void removeLeaderboardListener(final LeaderboardKey leaderboardKey) {
        if (!leaderboardKeyQueryListenerPairMap.containsKey(leaderboardKey)) { return; }

        QueryListenerPair listenerPair = leaderboardKeyQueryListenerPairMap.get(leaderboardKey);

        if (listenerPair.queryRef != null && listenerPair.listener != null) {
            listenerPair.queryRef.removeEventListener(listenerPair.listener);
            listenerPair.listener = null;
            listenerPair.queryRef = null;
        }
    }

    /**
     * Copies a profile photo into Storage. It checks the user id and photo URI, rejects URIs that
     * already point at Firebase Storage, and loads the image at 512 px through Picasso with memory
     * caching off. It then uploads the image as PNG, updates the Firebase user's photo URL,
     * records the file under files/{userId} and returns the download URI. Each failed check is
     * also recorded in Crashlytics.
     */
    public void storeProfileImageInStorage(final Context context, final String userId, final String photoUriString, final iDataCallback<Uri> callback) {
        if (userId != null && !userId.isEmpty()) {
            if (photoUriString != null && !photoUriString.isEmpty()) {
                if (photoUriString.startsWith("https://firebasestorage.googleapis.com")) {
                    FirebaseCrashlytics.getInstance().recordException(new SportlerException("Store Profile Image in Storage Failed: Profile image already in storage..."));
                    callback.onFailed("Store Profile Image in Storage Failed: Profile image already in storage...");
                    return;
                }

                // A new target is created on each call; the field keeps it reachable until Picasso
                // delivers the bitmap or fails.
                targetReference = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        StorageReference userRef = storageReference.child("userData").child(userId);

                        // The millisecond timestamp gives each upload its own name, so earlier
                        // profile images stay in storage rather than being overwritten.
                        String imageFileName = "profileImage_512_" + System.currentTimeMillis() + ".png";

                        final StorageReference imageFileRef = userRef.child(imageFileName);

                        imageFileRef.putBytes(BitmapTools.convertBitmapToByteArrayCompressed(bitmap, Bitmap.CompressFormat.PNG, 100))
                                .continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                                    @Override
                                    public Task<Uri> then(Task<UploadTask.TaskSnapshot> task) throws Exception {
                                        // Throwing here turns a failed upload into a failed
                                        // continuation task, so the completion listener below
                                        // handles a failed upload and a failed URL lookup the same
                                        // way.
                                        if (!task.isSuccessful()) {
                                            throw task.getException();
                                        }

                                        return imageFileRef.getDownloadUrl();
                                    }
                                })
                                .addOnCompleteListener(new OnCompleteListener<Uri>() {
                                    @Override
                                    public void onComplete(Task<Uri> task) {
                                        // A failed upload or URL lookup is reported, so the user
                                        // is still stored, without the uploaded photo.
                                        if (task.isSuccessful()) {
                                            Uri downloadUri = task.getResult();
                                            FirebaseUserTools.updateFirebaseUserPhotoUrl(downloadUri);
                                            // Register download in firebase file system
                                            registerFileOnFirebaseStorage(userId, "Profile Image", "userData", imageFileName, "png", System.currentTimeMillis());

                                            callback.onDataReady(downloadUri);
                                        } else {
                                            callback.onFailed("Store Profile Image in Storage Failed: " + task.getException());
                                        }
                                    }
                                });
                        // Runs as soon as the upload has started; the bitmap has already been
                        // delivered, so the target is no longer needed while the upload goes on.
                        targetReference = null;
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        // A failed Picasso load is reported with a message that ends in a line
                        // separator and, unlike the failed checks, is not recorded in Crashlytics.
                        callback.onFailed("Download failed!..." + System.getProperty("line.separator"));
                        targetReference = null;
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };

                String sourceUri           = photoUriString;
                int    requestedResolution = 512;
                // Rewrites the URI to ask for the 512 px size that the "512" in the uploaded file
                // name refers to.
                String resultUriString     = changeRequestedUriResolution(sourceUri, requestedResolution);
                Picasso.with(context)
                        .load(resultUriString)
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(targetReference);
            } else {
                FirebaseCrashlytics.getInstance().recordException(new SportlerException("Store Profile Image in Storage Failed: No profile image..."));
                callback.onFailed("Store Profile Image in Storage Failed: No profile image...");
            }
        } else {
            FirebaseCrashlytics.getInstance().recordException(new SportlerException("Store Profile Image in Storage Failed: No user id given..."));
            callback.onFailed("Store Profile Image in Storage Failed: No user id given...");
        }
    }

    /**
     * Replaces the size suffix of a URI that is not a Storage URI: everything from the last '='
     * onward is cut and "=s{size}" is appended. With 512, "abc=s96-c" becomes "abc=s512" and "abc"
     * becomes "abc=s512". Storage URIs, null and empty strings come back unchanged.
     */
    private String changeRequestedUriResolution(final String sourceUri, final int requestedResolution)
    {
        String result = sourceUri;
        if (result != null && !result.isEmpty()) {
            if (!result.startsWith("https://firebasestorage.googleapis.com")) {
                int index = result.lastIndexOf('=');
                if (index != -1) {
                    result = result.substring(0, index);
                }
                result = result + "=s" + requestedResolution;
            }
        }
        return result;
    }

    /**
     * Adds one FirebaseStorageFile entry under files/{userId} with a push() key, which is unique
     * and sorts by creation time, and logs a file_added analytics event. The migration and delete
     * paths read these entries to find the objects to delete.
     */
    private void registerFileOnFirebaseStorage(String userId, String title, String path, String name, String extension, long dateCreated) {
        FirebaseStorageFile fileEntry = new FirebaseStorageFile(title, path, name, extension, dateCreated);

        DatabaseReference userFilesDBRef = databaseReference.child("files").child(userId);

        userFilesDBRef.child(userFilesDBRef.push().getKey()).setValue(fileEntry);
        SportlerApplication.firebaseAnalytics.logEvent("file_added", null);
    }

    /**
     * Pairs a query with the listener attached to it, so that both are at hand for
     * removeEventListener. The remove methods null both fields to mark the pair as detached.
     */
    private class QueryListenerPair {
        QueryListenerPair() {}

        QueryListenerPair(Query queryRef, ValueEventListener listener) {
            this.queryRef = queryRef;
            this.listener = listener;
        }

        Query              queryRef;
        ValueEventListener listener;
    }

}
