/*
 * Mutable holder of one public string that starts empty rather than null.
 */
package com.leo.bus.model;

public class TextHolder {
    public String text = "";
}
