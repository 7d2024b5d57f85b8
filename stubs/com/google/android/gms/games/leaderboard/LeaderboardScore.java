/*
 * Stand-in for Google Play services' LeaderboardScore: one player's score and rank.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final Player mHolder;
    private final long mRawScore;
    private final long mRank;

    LeaderboardScore(Player holder, long rawScore, long rank) {
        mHolder = holder;
        mRawScore = rawScore;
        mRank = rank;
    }

    public long getRawScore() {
        return mRawScore;
    }

    /**
     * Plain digits; Play services formats the score as the leaderboard is set up.
     */
    public String getDisplayScore() {
        return String.valueOf(mRawScore);
    }

    public String getDisplayRank() {
        return String.valueOf(mRank);
    }

    public Player getScoreHolder() {
        return mHolder;
    }
}
