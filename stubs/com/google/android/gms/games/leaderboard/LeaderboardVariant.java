/*
 * Stand-in for Google Play services' LeaderboardVariant: a leaderboard's time span and collection.
 */
package com.google.android.gms.games.leaderboard;

/**
 * Unlike Play services, holds no player score, rank or score count.
 */
public class LeaderboardVariant {
    public static final int TIME_SPAN_DAILY = 0;
    public static final int TIME_SPAN_WEEKLY = 1;
    public static final int TIME_SPAN_ALL_TIME = 2;
    public static final int COLLECTION_PUBLIC = 0;
    public static final int COLLECTION_SOCIAL = 1;

    private final int mTimeSpan;
    private final int mCollection;

    LeaderboardVariant(int timeSpan, int collection) {
        mTimeSpan = timeSpan;
        mCollection = collection;
    }

    public int getTimeSpan() {
        return mTimeSpan;
    }

    public int getCollection() {
        return mCollection;
    }
}
