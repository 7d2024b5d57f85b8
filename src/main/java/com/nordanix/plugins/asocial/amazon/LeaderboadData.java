/*
 * Value object whose final fields are set once in the constructor and read directly by code in
 * this package.
 */
package com.nordanix.plugins.asocial.amazon;

/**
 * One retrieved GameCircle score: its value, rank and player.
 */
class LeaderboadData {
    final long mScore;
    final int mRank;
    final String mPlayerName;
    final String mPlayerId;

    LeaderboadData(long score, int rank, String playerName, String playerId) {
        mScore = score;
        mRank = rank;
        mPlayerName = playerName;
        mPlayerId = playerId;
    }
}
