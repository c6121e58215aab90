/*
 * Stand-in for the xBase client library: the server can't be had, so requests are answered by
 * the in-process replacement in this package (XBaseServer).
 */
package com.leo.network;

public enum XbaseRequestClient {
    Instance;

    private boolean debug;
    private boolean logging;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public boolean isDebug() {
        return debug;
    }

    public boolean isLogging() {
        return logging;
    }

    public XBaseApiService getXBaseApiService() {
        return XBaseServer.getInstance();
    }
}
