/*
 * Stand-in for Firebase Realtime Database's snapshot: a copy of the value at a path.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A node as a HashMap (nested maps too), a leaf as String, Boolean, Long or Double; null if none. */
    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> type) {
        // Only casts, so any class but the plain forms throws ClassCastException, where Firebase
        // maps the value onto that class.
        return type.cast(plain(value));
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
            }
        }
        return children;
    }

    private static Object plain(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            map.put((String) e.getKey(), plain(e.getValue()));
        }
        return map;
    }
}
