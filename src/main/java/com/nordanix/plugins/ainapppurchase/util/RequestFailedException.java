/*
 * Checked exception with the three usual constructors: a message, a cause, or both.
 */
package com.nordanix.plugins.ainapppurchase.util;

/**
 * A store request that failed.
 */
public class RequestFailedException extends Exception {

    public RequestFailedException(String message) {
        super(message);
    }

    public RequestFailedException(Throwable cause) {
        super(cause);
    }

    public RequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
