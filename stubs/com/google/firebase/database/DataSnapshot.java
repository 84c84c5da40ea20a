// Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database, not served):
// an unchanging view of one place in the in-process tree.
package com.google.firebase.database;

import java.util.*;

public class DataSnapshot {
    private final String key;
    final Object value;
    /** A query's snapshot keeps its children in the query's order. */
    private final boolean ordered;

    DataSnapshot(String key, Object value, boolean ordered) {
        this.key = key;
        this.value = value;
        this.ordered = ordered;
    }

    public String getKey() { return key; }

    public boolean exists() { return value != null; }

    /**
     * Array-like children come back as a Map here; Firebase returns a List for them.
     */
    public Object getValue() { return Values.convert(value, Object.class); }

    public <T> T getValue(Class<T> valueType) { return Values.as(value, valueType); }

    public DataSnapshot child(String path) {
        String[] parts = Values.split(path);
        if (parts.length == 0) return this;
        return new DataSnapshot(parts[parts.length - 1], Values.at(value, path), false);
    }

    public boolean hasChild(String path) { return child(path).exists(); }

    public boolean hasChildren() { return getChildrenCount() > 0; }

    public long getChildrenCount() { return value instanceof Map ? ((Map<?, ?>) value).size() : 0; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (!(value instanceof Map)) return out;
        Map<String, Object> m = Values.cast(value);
        for (String k : ordered ? new ArrayList<>(m.keySet()) : Values.keys(value)) out.add(new DataSnapshot(k, m.get(k), false));
        return out;
    }
}
