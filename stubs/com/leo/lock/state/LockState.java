package com.leo.lock.state;

/**
 * Stand-in for the maker's lock library state (not served): holds the entry point from which the
 * lock screens were last opened (4 = the settings screen).
 */
public class LockState {
    public static int entryType;
}
