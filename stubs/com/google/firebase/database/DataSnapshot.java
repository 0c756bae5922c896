/* Stand-in for Firebase Realtime Database (not served): an unchanging view of one node. */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public DataSnapshot child(String path) {
        String[] segments = FirebaseDatabase.segments(path);
        return new DataSnapshot(segments[segments.length - 1], FirebaseDatabase.nodeAt(node, segments));
    }

    public boolean exists() {
        return node != null;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) node).entrySet()) {
                children.add(new DataSnapshot((String) child.getKey(), child.getValue()));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public String getKey() {
        return key;
    }

    /** Plain Java values: String, Long, Double, Boolean, ArrayList, HashMap, or null. */
    public Object getValue() {
        return BeanMapper.toPlain(node);
    }

    public <T> T getValue(Class<T> valueType) {
        return BeanMapper.fromTree(node, valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + getValue() + " }";
    }
}
