/*
 * Stand-in for Amazon GameCircle's AmazonGamesStatus (GameCircle has no served package): why the service is not ready.
 */
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    CANNOT_AUTHORIZE
}
