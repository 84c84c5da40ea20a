// Stand-in for com.google.firebase.database.Query (Firebase Realtime Database, not served): a place in the
// in-process tree, optionally ordered by a child and cut to its last entries.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderChild;
    private final int last;

    Query(FirebaseDatabase db, String path) { this(db, path, null, 0); }

    private Query(FirebaseDatabase db, String path, String orderChild, int last) {
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.last = last;
    }

    /**
     * A second orderByChild replaces the first here; Firebase throws IllegalArgumentException when
     * orderBy calls are combined.
     */
    public Query orderByChild(String child) { return new Query(db, path, Values.join("", child), last); }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer!");
        // A second limit replaces the first; Firebase throws when a limit was already set.
        return new Query(db, path, orderChild, limit);
    }

    public Task<DataSnapshot> get() { return Tasks.forResult(db.read(this)); }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) { db.unlisten(this, listener); }

    public void removeEventListener(ChildEventListener listener) { db.unlisten(this, listener); }

    /** The snapshot this query gives of the value stored at its path. */
    DataSnapshot view(Object value) {
        String key = path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
        if (orderChild == null && last == 0 || !(value instanceof Map)) return new DataSnapshot(key, value, false);
        Map<String, Object> m = Values.cast(value);
        List<String> keys = Values.keys(value);
        if (orderChild != null)
            keys.sort((a, b) -> Values.compareValues(Values.at(m.get(a), orderChild), Values.at(m.get(b), orderChild)));
        if (last > 0 && keys.size() > last) keys = keys.subList(keys.size() - last, keys.size());
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : keys) out.put(k, m.get(k));
        return new DataSnapshot(key, out, true);
    }
}
