/*
 * Holds only constants and a nested callback type; the private constructor prevents instances.
 * requestType lets one callback tell apart the answers to several requests.
 */
package com.leo.privacyshare.net;

/**
 * Request types and the callback that hands a request's answer back to a screen.
 */
public final class NetConstant {

    /** Fetching one file of a base by its id. */
    public static final int REQ_GET_FILE = 1;

    private NetConstant() {
    }

    /**
     * finish gets the answer of a request of requestType; error gets the server's code for it.
     */
    public interface NetRequestCallback {
        void finish(Object object, int requestType);

        void error(int errorCode, int requestType);
    }
}
