/* Stand-in for Firebase Realtime Database (not served): one in-process tree of values per
 * process, with value listeners that are called on the main thread. */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    // The whole tree: maps (TreeMap, in key order) for inner nodes, String/Long/Double/Boolean for
    // leaves, null for nothing. Nodes are never changed in place; a write copies the maps along
    // its path, so a snapshot may keep any node and be read on any thread.
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    // The tree lives in memory only, so there is nothing to switch on.
    public void setPersistenceEnabled(boolean enabled) {
        Log.d(TAG, "setPersistenceEnabled(" + enabled + "): data is kept in memory only");
    }

    // ---------------------------------------------------------------------------------------------

    static synchronized Object currentRoot() {
        return root;
    }

    /** Replaces the node at path (null removes it) and calls the value listeners whose data changed. */
    static synchronized void write(String path, Object node) {
        Object before = root;
        root = replace(before, segments(path), 0, node);
        for (Registration registration : registrations) {
            Object old = registration.query.select(before);
            Object now = registration.query.select(root);
            if (!Objects.equals(old, now)) {
                deliver(registration, registration.query.snapshot(now));
            }
        }
    }

    /** A value listener gets the current data at once and then every change until it is removed. */
    static synchronized void listen(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliver(registration, query.snapshot(query.select(root)));
    }

    static synchronized void unlisten(Query query, ValueEventListener listener) {
        for (int i = registrations.size() - 1; i >= 0; i--) {
            Registration registration = registrations.get(i);
            if (registration.listener == listener && registration.query.sameSpec(query)) {
                registration.active = false;
                registrations.remove(i);
            }
        }
    }

    static void readOnce(Query query, ValueEventListener listener) {
        final DataSnapshot snapshot = query.snapshot(query.select(currentRoot()));
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(snapshot));
    }

    // A removed listener is not called any more, even for a change posted before its removal.
    private static void deliver(final Registration registration, final DataSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (registration.active) {
                registration.listener.onDataChange(snapshot);
            }
        });
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object nodeAt(Object node, String[] segments) {
        for (String segment : segments) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object replace(Object node, String[] segments, int index, Object value) {
        if (index == segments.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(BeanMapper.KEY_ORDER);
        if (node instanceof Map) {
            copy.putAll((Map<String, Object>) node);
        }
        Object child = replace(copy.get(segments[index]), segments, index + 1, value);
        if (child == null) {
            copy.remove(segments[index]);
        } else {
            copy.put(segments[index], child);
        }
        // A node without children does not exist.
        return copy.isEmpty() ? null : copy;
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
