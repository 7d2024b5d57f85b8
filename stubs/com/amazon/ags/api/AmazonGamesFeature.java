/*
 * Stand-in for Amazon GameCircle's AmazonGamesFeature (GameCircle has no served package).
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature {
    Whispersync, Achievements, Leaderboards
}
