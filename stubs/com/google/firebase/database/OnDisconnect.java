// Stand-in for com.google.firebase.database.OnDisconnect (Firebase Realtime Database, not served): writes
// kept for when the connection drops; cancel() drops them.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Map;

public class OnDisconnect {
    private final FirebaseDatabase db;
    private final String path;

    OnDisconnect(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        for (String k : update.keySet()) Values.split(k);
        db.onDisconnectUpdate(path, update);
        return Tasks.forResult(null);
    }

    public Task<Void> cancel() {
        db.onDisconnectCancel(path);
        return Tasks.forResult(null);
    }
}
