/*
 * Stand-in for Google Play services' Api: one service a GoogleApiClient is built to use.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
