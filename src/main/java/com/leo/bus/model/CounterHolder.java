/*
 * One process-wide static int that starts at zero and is shared by every user.
 */
package com.leo.bus.model;

public class CounterHolder {
    public static int count = 0;
}
