/*
 * Stand-in for Firebase Realtime Database's error: the in-process tree refuses nothing, so
 * listeners are never cancelled with one.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
