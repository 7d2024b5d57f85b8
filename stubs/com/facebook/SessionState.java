/*
 * Stand-in for the Facebook SDK 3.x (not part of this repository): the states of a Session.
 */
package com.facebook;

/**
 * There is no CREATED or CREATED_TOKEN_LOADED, unlike the SDK's SessionState, so a Session here
 * starts at OPENING.
 */
public enum SessionState {
    OPENING(false), OPENED(true), OPENED_TOKEN_UPDATED(true), CLOSED_LOGIN_FAILED(false), CLOSED(false);

    private final boolean opened;

    SessionState(boolean opened) {
        this.opened = opened;
    }

    public boolean isOpened() {
        return opened;
    }
}
