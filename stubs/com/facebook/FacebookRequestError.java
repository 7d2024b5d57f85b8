/*
 * Stand-in for the Facebook SDK 3.x (not part of this repository): why a Graph request failed.
 */
package com.facebook;

public class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
