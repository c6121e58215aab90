/*
 * Pair of two strings set once by the constructor; there are no setters, and the getters are
 * final.
 */
package com.leo.bus.model;

public class StringPair {

    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public final String getFirst() {
        return first;
    }

    public final String getSecond() {
        return second;
    }
}
