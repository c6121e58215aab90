/*
 * Stand-in for the xBase client library's parameter: the discovery square of a country (empty:
 * the device's), optionally only one category (-1: all).
 */
package com.leo.network.param;

public class SquareParam {
    public String mCountry;
    public int mCategory = -1;
}
