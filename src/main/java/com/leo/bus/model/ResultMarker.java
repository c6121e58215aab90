/*
 * Mutable event; both public fields default to 0 and false.
 */
package com.leo.bus.model;

/**
 * The result of a background copy or move: which one (action, e.g. ProcessDialog.COPY_CLICK) and
 * whether it worked.
 */
public class ResultMarker {
    public int action;
    public boolean success;
}
