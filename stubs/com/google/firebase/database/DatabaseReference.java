/*
 * Stand-in for Firebase Realtime Database's reference: a path in FirebaseDatabase's tree.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class DatabaseReference {

    private static long lastPushTime;
    private static int pushCount;

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, join(path, pathString));
    }

    /** A child under a new key; keys made later sort after the earlier ones. */
    public DatabaseReference push() {
        long now = System.currentTimeMillis();
        synchronized (DatabaseReference.class) {
            if (now > lastPushTime) {
                lastPushTime = now;
                pushCount = 0;
            }
            // Keys are a dash, the 13-digit milliseconds and a 5-digit count, unlike Firebase's
            // 20-character push ids.
            return child(String.format("-%013d%05d", lastPushTime, pushCount++));
        }
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public void setValue(Object value) {
        Map<String, Object> write = new HashMap<>();
        write.put(path, value);
        // On the root reference, or with a POJO value, this throws IllegalArgumentException;
        // Firebase writes both.
        database.write(write);
    }

    /** Each key is a path under this one; a null value removes it. */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> write = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            write.put(join(path, e.getKey()), e.getValue());
        }
        database.write(write);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /** The whole tree is in this process, so it is always in sync. */
    public void keepSynced(boolean keepSynced) {
    }

    static String join(String parent, String child) {
        StringBuilder joined = new StringBuilder(parent);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return joined.toString();
    }
}
