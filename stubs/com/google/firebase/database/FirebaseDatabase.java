// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database, not served):
// one JSON tree in this process; listeners are told of every change on the main looper, as the SDK does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import java.util.*;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Map<String, Map<String, Object>> onDisconnect = new HashMap<>();
    private final Random random = new Random();
    private final int[] pushRandom = new int[12];
    private long lastPush;

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return INSTANCE; }

    /** The app has one database, so every URL names this one. */
    public static FirebaseDatabase getInstance(String url) { return INSTANCE; }

    public DatabaseReference getReference() { return new DatabaseReference(this, ""); }

    public DatabaseReference getReference(String path) { return new DatabaseReference(this, Values.join("", path)); }

    /** Empties the tree and drops every listener (tests share one process). */
    public static void resetForTests() {
        synchronized (INSTANCE) {
            INSTANCE.root = null;
            for (Registration r : INSTANCE.registrations) r.live = false;
            INSTANCE.registrations.clear();
            INSTANCE.onDisconnect.clear();
        }
    }

    static void onMain(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    synchronized DataSnapshot read(Query q) { return q.view(Values.at(root, q.path)); }

    /** Writes each value at its path in one change, then tells the listeners whose data changed. */
    synchronized void write(Map<String, Object> values) {
        Object old = root, now = root;
        for (Map.Entry<String, Object> e : values.entrySet())
            now = Values.put(now, Values.split(e.getKey()), 0, Values.normalize(e.getValue()));
        root = now;
        for (Registration r : registrations) {
            Object before = Values.at(old, r.query.path), after = Values.at(now, r.query.path);
            if (before == after || Objects.equals(before, after)) continue;
            DataSnapshot was = r.last, is = r.query.view(after);
            if (Objects.equals(was.value, is.value)) continue;
            r.last = is;
            onMain(() -> r.deliver(was, is));
        }
    }

    synchronized void listen(Query q, Object listener) {
        Registration r = new Registration(q, listener);
        r.last = q.view(Values.at(root, q.path));
        registrations.add(r);
        DataSnapshot first = r.last;
        onMain(() -> r.deliver(null, first));
    }

    synchronized void unlisten(Query q, Object listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration r = it.next();
            if (r.listener == listener && r.query.path.equals(q.path)) { r.live = false; it.remove(); }
        }
    }

    void transact(String path, Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        DataSnapshot snap;
        synchronized (this) {
            try {
                // The handler runs once, on the calling thread, while the lock is held; Firebase
                // runs it on its own worker thread and may run it again.
                Transaction.Result result = handler.doTransaction(new MutableData(Values.at(root, path)));
                if (result.data != null) {
                    write(Collections.singletonMap(path, result.data.getValue()));
                    committed = true;
                }
            } catch (RuntimeException e) {
                error = new DatabaseError(DatabaseError.USER_CODE_EXCEPTION, "User code called from the Firebase Database runloop threw an exception: " + e);
            }
            snap = read(new Query(this, path));
        }
        DatabaseError e = error;
        boolean c = committed;
        onMain(() -> handler.onComplete(e, c, snap));
    }

    /** Kept until cancelled: this process never loses its connection to the in-process tree. */
    synchronized void onDisconnectUpdate(String path, Map<String, Object> update) {
        onDisconnect.computeIfAbsent(path, k -> new HashMap<>()).putAll(update);
    }

    synchronized void onDisconnectCancel(String path) {
        onDisconnect.keySet().removeIf(p -> p.equals(path) || path.isEmpty() || p.startsWith(path + "/"));
    }

    /** 20 characters: the time in milliseconds, then 12 random ones counted up within the same millisecond. */
    synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPush);
        if (now == lastPush) {
            int i = pushRandom.length - 1;
            while (pushRandom[i] == 63) pushRandom[i--] = 0;
            pushRandom[i]++;
        } else {
            for (int i = 0; i < pushRandom.length; i++) pushRandom[i] = random.nextInt(64);
        }
        lastPush = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now >>>= 6) id[i] = PUSH_CHARS.charAt((int) (now & 63));
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(pushRandom[i]);
        return new String(id);
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        DataSnapshot last;
        volatile boolean live = true;

        Registration(Query query, Object listener) { this.query = query; this.listener = listener; }

        /**
         * Nothing here ever calls onCancelled; Firebase calls it when security rules deny a read.
         */
        void deliver(DataSnapshot was, DataSnapshot is) {
            if (!live) return;
            if (listener instanceof ValueEventListener) { ((ValueEventListener) listener).onDataChange(is); return; }
            // onChildMoved is never called; Firebase calls it when a child's place in an ordered
            // query changes.
            ChildEventListener l = (ChildEventListener) listener;
            Map<String, Object> before = was == null || !(was.value instanceof Map) ? Collections.emptyMap() : Values.cast(was.value);
            for (DataSnapshot c : was == null ? Collections.<DataSnapshot>emptyList() : was.getChildren())
                if (!is.hasChild(c.getKey())) l.onChildRemoved(c);
            String prev = null;
            for (DataSnapshot c : is.getChildren()) {
                if (!live) return;
                Object old = before.get(c.getKey());
                if (old == null) l.onChildAdded(c, prev);
                else if (!old.equals(c.value)) l.onChildChanged(c, prev);
                prev = c.getKey();
            }
        }
    }
}
