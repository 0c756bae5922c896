/* Stand-in for Firebase Realtime Database (not served): a read of one path, optionally filtered
 * with orderByChild(..).equalTo(..). */
package com.google.firebase.database;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final String path;
    private final String orderBy;
    private final String equalTo;

    Query(String path, String orderBy, String equalTo) {
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.readOnce(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    // Children keep their key order; the ordering only names the child that equalTo compares.
    public Query orderByChild(String child) {
        // A second orderByChild replaces the first here, where Firebase throws an
        // IllegalArgumentException for combined orderBy calls.
        return new Query(path, child, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(path, orderBy, value);
    }

    /** The data this query sees in the given tree. */
    Object select(Object root) {
        Object node = FirebaseDatabase.nodeAt(root, FirebaseDatabase.segments(path));
        // Without orderByChild, equalTo filters nothing in this stub, while Firebase compares it
        // with child priorities.
        if (orderBy == null || equalTo == null || !(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> matches = new TreeMap<>(BeanMapper.KEY_ORDER);
        for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
            Object value = FirebaseDatabase.nodeAt(child.getValue(), FirebaseDatabase.segments(orderBy));
            if (equalTo.equals(value)) {
                matches.put((String) child.getKey(), child.getValue());
            }
        }
        return matches.isEmpty() ? null : matches;
    }

    DataSnapshot snapshot(Object node) {
        return new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), node);
    }

    boolean sameSpec(Query other) {
        return path.equals(other.path) && Objects.equals(orderBy, other.orderBy)
                && Objects.equals(equalTo, other.equalTo);
    }
}
