// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database, not served):
// reads and writes at one path of the in-process tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.*;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase db, String path) { super(db, path); }

    public DatabaseReference child(String pathString) { return new DatabaseReference(db, Values.join(path, pathString)); }

    public String getKey() { return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1); }

    public DatabaseReference push() { return child(db.pushId()); }

    public Task<Void> setValue(Object value) {
        db.write(Collections.singletonMap(path, value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() { return setValue(null); }

    /** Each key is a path below this one; all of them change at once. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) values.put(Values.join(path, e.getKey()), e.getValue());
        db.write(values);
        return Tasks.forResult(null);
    }

    public void runTransaction(Transaction.Handler handler) { db.transact(path, handler); }

    public OnDisconnect onDisconnect() { return new OnDisconnect(db, path); }
}
