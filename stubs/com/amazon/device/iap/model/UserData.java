/*
 * Stand-in for the Amazon In-App Purchasing SDK (no package serves it): the signed-in user.
 */
package com.amazon.device.iap.model;

public final class UserData {

    private final String mUserId;

    public UserData(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }
}
