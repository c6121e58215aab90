/*
 * Stand-in for the maker's image loader (not served here): why a load failed, from Universal Image
 * Loader's FailReason (a missing file gives a FileNotFoundException cause).
 */
package com.leo.imageloader.core;

public final class FailReason {

    private final com.nostra13.universalimageloader.core.assist.FailReason reason;

    public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
        this.reason = reason;
    }

    public com.nostra13.universalimageloader.core.assist.FailReason.FailType getType() {
        return reason.getType();
    }

    public Throwable getCause() {
        return reason.getCause();
    }
}
