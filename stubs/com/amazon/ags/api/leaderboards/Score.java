/*
 * Stand-in for Amazon GameCircle's Score (GameCircle has no served package): a player's score on a leaderboard, and its rank when read.
 */
package com.amazon.ags.api.leaderboards;

import com.amazon.ags.api.profiles.Player;

public class Score {
    private final Player mPlayer;
    private final long mScoreValue;
    private final int mRank;

    public Score(Player player, long scoreValue) {
        this(player, scoreValue, 0);
    }

    Score(Player player, long scoreValue, int rank) {
        mPlayer = player;
        mScoreValue = scoreValue;
        mRank = rank;
    }

    public Player getPlayer() {
        return mPlayer;
    }

    public long getScoreValue() {
        return mScoreValue;
    }

    public int getRank() {
        return mRank;
    }
}
