/*
 * Stand-in for the Facebook Audience Network SDK: why an ad failed.
 */
package com.facebook.ads;

public class AdError {

    private final String mMessage;

    AdError(String message) {
        mMessage = message;
    }

    @Override
    public String toString() {
        return mMessage;
    }
}
