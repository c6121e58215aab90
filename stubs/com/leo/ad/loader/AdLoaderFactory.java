/*
 * Stand-in for the maker's ad library (not rebuilt): makes the loader of an ad slot
 * (every slot answers alike).
 */
package com.leo.ad.loader;

public final class AdLoaderFactory {

    private AdLoaderFactory() {
    }

    public static AdLoader create(int slot) {
        return new AdLoader();
    }
}
