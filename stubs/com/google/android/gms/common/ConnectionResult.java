/*
 * Stand-in for Google Play services' result codes (needs the Play app).
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
