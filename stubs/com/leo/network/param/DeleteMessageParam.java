/*
 * Stand-in for the xBase client library's parameter: the id of a received message to delete.
 */
package com.leo.network.param;

public class DeleteMessageParam {
    public String mId;
}
