/*
 * Holds constants only, and its private constructor keeps it from being instantiated.
 */
package com.leo.privacyshare.fileclassify;

/**
 * The vault's background jobs, as ResultMarker actions.
 */
public final class ProcessDialog {

    /** Copying or moving files out of a folder. */
    public static final int COPY_CLICK = 1;

    private ProcessDialog() {
    }
}
