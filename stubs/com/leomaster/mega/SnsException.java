/*
 * Stand-in for the maker's social sign-in SDK (not served here): why a sign-in failed.
 */
package com.leomaster.mega;

public class SnsException extends Exception {
    public SnsException(String message) {
        super(message);
    }
}
