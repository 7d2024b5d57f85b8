/*
 * Stand-in for Amazon GameCircle's AmazonGamesCallback (GameCircle has no served package): hears whether the service is ready.
 */
package com.amazon.ags.api;

public interface AmazonGamesCallback {
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient client);
}
