/*
 * Keeps the lock's type and a SHA-256 hex digest of its secret in the preferences, and tracks in
 * memory whether the app is locked right now. getLockType and verify both treat an empty stored
 * digest as no lock, so clearing the secret key turns the lock off whatever the type key holds.
 * checkLock needs both a stored lock and the in-memory flag before it starts the lock screen.
 * setLocked consults the one-shot skip flag, so skipNextLock must be called before the stop that
 * would otherwise lock.
 */
package com.leo.privacyshare.manager;

import android.app.Activity;
import android.content.Intent;

import com.leo.privacyshare.ui.activity.LockScreenActivity;
import com.leo.privacyshare.utils.PrefsUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The app lock: a PIN (type 0) or a gesture pattern (type 1), kept hashed in the preferences.
 * The app starts locked and locks again when its last screen stops, unless the app itself has
 * just opened an outside screen.
 */
public class LockManager {

    public static final int TYPE_NONE = -1;
    public static final int TYPE_PASSWD = 0;
    public static final int TYPE_GESTURE = 1;

    private static final String KEY_TYPE = "lock.type";
    private static final String KEY_SECRET = "lock.secret";

    /**
     * Starts true, so in a fresh process the first checkLock shows the lock screen whenever a lock
     * is stored. It is volatile so that a write made on one thread is seen by reads on others.
     */
    private volatile boolean locked = true;
    private volatile boolean skipNextLock;

    /**
     * -1 when no lock is set, 0 for a PIN, 1 for a gesture pattern.
     */
    public int getLockType() {
        // An empty string here means no secret has been stored, and the type key is not read at
        // all in that case.
        if (PrefsUtil.getString(KEY_SECRET).isEmpty()) {
            return TYPE_NONE;
        }
        return PrefsUtil.getInt(KEY_TYPE);
    }

    /**
     * Stores a new lock of the given type; the secret is kept only as its hash.
     */
    public void setPassword(int type, String secret) {
        PrefsUtil.putInt(KEY_TYPE, type);
        PrefsUtil.putString(KEY_SECRET, hash(secret));
    }

    /**
     * True when a lock is set and the secret matches it.
     */
    public boolean verify(String secret) {
        String stored = PrefsUtil.getString(KEY_SECRET);
        // Digests are compared, not secrets. With nothing stored this is false for any input, an
        // empty secret included.
        return !stored.isEmpty() && stored.equals(hash(secret));
    }

    /**
     * Locks the app now.
     */
    public void lock() {
        locked = true;
    }

    /**
     * A lock (true) is dropped once after skipNextLock().
     */
    public void setLocked(boolean locked) {
        // Only a request to lock is swallowed, and only once. Trace: skipNextLock(), then
        // setLocked(true) is ignored and clears the flag, then a second setLocked(true) locks. A
        // setLocked(false) made in between still unlocks and leaves the flag set.
        if (locked && skipNextLock) {
            skipNextLock = false;
            return;
        }
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Called before the app opens an outside screen: the app going to the background for it
     * does not lock it.
     */
    public void skipNextLock() {
        skipNextLock = true;
    }

    /**
     * Asks to unlock: when a lock is set and the app is locked, starts the lock screen for
     * result under requestCode. Otherwise nothing is started, which callers take as unlocked.
     */
    public void checkLock(Activity activity, int requestCode) {
        if (getLockType() != TYPE_NONE && locked) {
            activity.startActivityForResult(new Intent(activity, LockScreenActivity.class), requestCode);
        }
    }

    private static String hash(String secret) {
        try {
            // The 32 digest bytes become 64 lowercase hex characters. %02x pads, so byte 0x0a
            // gives "0a" and not "a". A negative byte prints as its two-digit unsigned form, for
            // example -1 gives "ff".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen. If it
            // does, it surfaces as an unchecked exception and no digest is returned.
            throw new IllegalStateException(e);
        }
    }
}
