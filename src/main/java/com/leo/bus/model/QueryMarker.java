/*
 * Immutable event whose single flag is fixed at construction and read through vaultFilter().
 */
package com.leo.bus.model;

/**
 * Posted when a screen is done (an upload handed over) or, with the vault filter, when the
 * vault's private album was asked for: the host checks the app lock before showing it.
 */
public class QueryMarker {

    private final boolean vaultFilter;

    /**
     * The no-argument form leaves vaultFilter false, which is the screen-done case.
     */
    public QueryMarker() {
        this(false);
    }

    public QueryMarker(boolean vaultFilter) {
        this.vaultFilter = vaultFilter;
    }

    public boolean vaultFilter() {
        return vaultFilter;
    }
}
