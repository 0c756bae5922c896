/* Stand-in for Firebase Realtime Database (not served): a path in the in-process tree. */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;

public class DatabaseReference extends Query {
    private static long lastPushTime;

    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    // Keys are the creation time in milliseconds, made unique by moving a repeated time on by
    // one, so they sort in creation order.
    public DatabaseReference push() {
        long time;
        synchronized (DatabaseReference.class) {
            time = Math.max(System.currentTimeMillis(), lastPushTime + 1);
            lastPushTime = time;
        }
        return child(String.format(Locale.ROOT, "-%015d", time));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores value (a bean, map, list or plain value; null removes) and completes at once. */
    public Task<Void> setValue(Object value) {
        FirebaseDatabase.write(path, BeanMapper.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public String toString() {
        return "stand-in database:/" + path;
    }
}
