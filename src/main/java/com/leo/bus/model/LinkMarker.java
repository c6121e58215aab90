/*
 * Mutable event whose action defaults to 0, the grid-relayout case.
 */
package com.leo.bus.model;

/**
 * Vault tab event: action 0 lays the folder grid out again, 1 shows the folder counts and the add
 * button.
 */
public class LinkMarker {
    public int action;
}
