/*
 * Stand-in for the Facebook SDK 3.x (not part of this repository): the user cancelled a login
 * or a dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
