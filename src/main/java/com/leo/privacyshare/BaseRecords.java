/*
 * Keeps a set of "baseId/uid" strings in one preferences string set. Every method loads a fresh
 * copy, edits it and writes it back, all under the enum's lock.
 */
package com.leo.privacyshare;

import com.leo.privacyshare.utils.PrefsUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * What the device remembers per base: which users shared it (ShareRecorder writes, the share
 * gate of a needShare base reads). Kept in the preferences; remove forgets a base the user left.
 */
public enum BaseRecords {
    Instance;

    private static final String KEY = "base_share_records";

    public synchronized void add(String baseId, String uid) {
        Set<String> records = load();
        // A pair that is already recorded collapses into the existing set entry.
        records.add(baseId + "/" + uid);
        PrefsUtil.putStringSet(KEY, records);
    }

    public synchronized boolean contains(String baseId, String uid) {
        return load().contains(baseId + "/" + uid);
    }

    public synchronized void remove(String baseId) {
        Set<String> records = load();
        for (Iterator<String> it = records.iterator(); it.hasNext(); ) {
            // Matching on the prefix with "/" keeps base "ab" from removing the records of base
            // "abc", because "abc/u1" does not start with "ab/".
            if (it.next().startsWith(baseId + "/")) {
                it.remove();
            }
        }
        PrefsUtil.putStringSet(KEY, records);
    }

    private Set<String> load() {
        Set<String> saved = PrefsUtil.getStringSet(KEY);
        // Always a new HashSet, so edits in add and remove never touch the set PrefsUtil returned;
        // a null store becomes an empty set.
        return saved == null ? new HashSet<String>() : new HashSet<>(saved);
    }
}
