/*
 * Lazily builds one instance per known name under the class lock and caches it, so every caller
 * asking for the same name gets the same object. An unknown name returns null and is not cached,
 * so it is looked up again on every call.
 */
package com.leo.privacyshare.manager;

import com.leo.privacyshare.UploadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's managers under their names, each made on first use.
 */
public final class ManagerRegistry {

    private static final Map<String, Object> managers = new HashMap<>();

    private ManagerRegistry() {
    }

    public static synchronized Object getManager(String name) {
        Object manager = managers.get(name);
        if (manager == null) {
            if ("mgr_lock".equals(name)) {
                manager = new LockManager();
            } else if ("mgr_local_privacy".equals(name)) {
                manager = new LocalPrivacyManager();
            } else if ("mgr_upload".equals(name)) {
                manager = UploadManager.Instance;
            }
            if (manager != null) {
                managers.put(name, manager);
            }
        }
        return manager;
    }
}
