package com.leo.privacyshare.manager;

/**
 * The app lock: the app locks when its last screen stops.
 */
public class LockManager {

    private volatile boolean locked;

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }
}
