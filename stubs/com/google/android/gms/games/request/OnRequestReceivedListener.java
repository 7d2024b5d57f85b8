/*
 * Stand-in for Google Play services' OnRequestReceivedListener: hears requests arriving while the
 * game runs.
 */
package com.google.android.gms.games.request;

public interface OnRequestReceivedListener {
    void onRequestReceived(GameRequest request);

    void onRequestRemoved(String requestId);
}
