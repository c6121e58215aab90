/*
 * Stand-in for Firebase Realtime Database (not served here): a small tree kept in this process.
 * Nodes are maps of child keys in key order, leaves are strings, booleans, longs and doubles.
 * Value listeners hear the value at their path when they are added and after each write that
 * changes it, on the main thread. ".info/connected" is true: the tree is always at hand.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private boolean persistenceEnabled;

    private FirebaseDatabase() {
        TreeMap<String, Object> info = new TreeMap<>();
        info.put("connected", true);
        root.put(".info", info);
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public synchronized void setPersistenceEnabled(boolean enabled) {
        // Only records the flag: nothing goes to disk, and a call after first use does not throw
        // as in Firebase.
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.join("", path));
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String key : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return copy(node);
    }

    /** Writes each path's value (null removes it), then tells the listeners whose value changed. */
    synchronized void write(Map<String, Object> values) {
        List<Object> before = new ArrayList<>();
        for (Registration r : registrations) {
            before.add(read(r.path));
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            put(entry.getKey(), copy(entry.getValue()));
        }
        for (int i = 0; i < before.size(); i++) {
            Registration r = registrations.get(i);
            Object now = read(r.path);
            if (now == null ? before.get(i) != null : !now.equals(before.get(i))) {
                deliver(r, now);
            }
        }
    }

    synchronized void addListener(String path, ValueEventListener listener) {
        Registration r = new Registration(path, listener);
        registrations.add(r);
        deliver(r, read(path));
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration r = it.next();
            if (r.path.equals(path) && r.listener == listener) {
                r.removed = true;
                it.remove();
            }
        }
    }

    private void deliver(final Registration r, final Object value) {
        final String[] keys = segments(r.path);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!r.removed) {
                    r.listener.onDataChange(new DataSnapshot(keys.length == 0 ? null : keys[keys.length - 1], value));
                }
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object value) {
        String[] keys = segments(path);
        if (keys.length == 0) {
            // Firebase lets a setValue replace the root; here that throws.
            throw new IllegalArgumentException("the root is not written as a whole");
        }
        TreeMap<String, Object> node = root;
        List<TreeMap<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            if (!(child instanceof TreeMap)) {
                if (value == null) {
                    return;
                }
                child = new TreeMap<String, Object>();
                node.put(keys[i], child);
            }
            parents.add(node);
            node = (TreeMap<String, Object>) child;
        }
        if (value == null) {
            node.remove(keys[keys.length - 1]);
            // A node left with no children is gone too.
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(keys[i]);
                node = parents.get(i);
            }
        } else {
            node.put(keys[keys.length - 1], value);
        }
    }

    /** A deep copy in the tree's own forms: maps become key-ordered maps, ints longs, floats doubles. */
    static Object copy(Object value) {
        if (value instanceof Map) {
            TreeMap<String, Object> node = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = copy(e.getValue());
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double) {
            return value;
        }
        // Lists and other objects are refused here, where Firebase stores a List as a node keyed
        // by index and an object by its getters.
        throw new IllegalArgumentException("not a value the database keeps: " + value.getClass());
    }

    static String[] segments(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    private static final class Registration {
        final String path;
        final ValueEventListener listener;
        boolean removed;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
