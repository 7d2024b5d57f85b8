/*
 * Stand-in for Google Play services' Status: a call's status code (GamesStatusCodes).
 */
package com.google.android.gms.common.api;

public class Status implements Result {
    private final int mStatusCode;

    public Status(int statusCode) {
        mStatusCode = statusCode;
    }

    /**
     * No isSuccess() here, unlike Play services' Status.
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
