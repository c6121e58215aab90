/*
 * Stand-in for the maker's social sign-in SDK (not served here): hands out its one SnsManager.
 */
package com.leomaster.mega;

public final class MegaSdk {

    private static final SnsManager MANAGER = new SnsManager();

    private MegaSdk() {
    }

    public static SnsManager getSnsManager() {
        return MANAGER;
    }
}
