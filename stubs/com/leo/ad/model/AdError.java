/*
 * Stand-in for the maker's ad library (not rebuilt): why an ad was not given.
 */
package com.leo.ad.model;

public class AdError {

    public static final AdError NO_FILL = new AdError("no ad available");

    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
