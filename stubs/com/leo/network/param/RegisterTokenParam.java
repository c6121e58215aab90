/*
 * Stand-in for the xBase client library's parameter: the push token of this device.
 */
package com.leo.network.param;

public class RegisterTokenParam {
    public String mToken;
}
