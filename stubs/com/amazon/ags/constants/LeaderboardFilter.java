/*
 * Stand-in for Amazon GameCircle's LeaderboardFilter (GameCircle has no served package): which scores a leaderboard request reads.
 */
package com.amazon.ags.constants;

public enum LeaderboardFilter {
    FRIENDS_ALL_TIME, GLOBAL_ALL_TIME, GLOBAL_DAY, GLOBAL_WEEK
}
