/*
 * Stand-in for the Facebook SDK 3.x (not part of this repository): the SDK's error.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
