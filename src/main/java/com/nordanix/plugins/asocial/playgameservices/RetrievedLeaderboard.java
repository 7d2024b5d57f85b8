/*
 * Captures a leaderboard and one score entry as plain fields copied at construction. Score and
 * rank are kept as display strings rather than numbers.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;

class RetrievedLeaderboard {
    public final String leaderboardId;
    public final String leaderboardDisplayName;
    public final int leaderboardSortOrder;
    public final String leaderboardScore;
    public final String leaderboardRank;
    public final String playerDisplayName;
    public final String playerId;

    /**
     * The id comes from the caller, not from the leaderboard object.
     */
    RetrievedLeaderboard(String id, Leaderboard leaderboard, LeaderboardScore score) {
        leaderboardId = id;
        leaderboardDisplayName = leaderboard.getDisplayName();
        leaderboardSortOrder = leaderboard.getScoreOrder();

        leaderboardScore = score.getDisplayScore();
        leaderboardRank = score.getDisplayRank();

        playerDisplayName = score.getScoreHolder().getDisplayName();
        playerId = score.getScoreHolder().getPlayerId();
    }
}
