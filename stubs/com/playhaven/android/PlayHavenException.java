/*
 * Stand-in for the PlayHaven SDK 2.x: its exception.
 */
package com.playhaven.android;

public class PlayHavenException extends Exception {

    public PlayHavenException(String message) {
        super(message);
    }
}
