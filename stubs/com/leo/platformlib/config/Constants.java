/*
 * Stand-in for the maker's ad platform library's settings: the AdMob key the ad networks were
 * started with ("" until then).
 */
package com.leo.platformlib.config;

public class Constants {
    public static String admobKey = "";
}
