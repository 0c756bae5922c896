/* Stand-in for Firebase Realtime Database (not served): the callback for value reads. */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
