/*
 * Stand-in for the maker's image loader (not served here): a fade-in of the given length.
 */
package com.leo.imageloader.assist;

public final class FadeTransition {

    private final int duration;

    public FadeTransition(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
