/*
 * Stand-in for Google Play services' Leaderboard: a leaderboard and each player's best score.
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Leaderboard {
    public static final int SCORE_ORDER_SMALLER_IS_BETTER = 0;
    public static final int SCORE_ORDER_LARGER_IS_BETTER = 1;

    private final String mLeaderboardId;
    private final String mDisplayName;
    private final int mScoreOrder;
    private final Map<String, LeaderboardScore> mBest = new LinkedHashMap<>();
    private final ArrayList<LeaderboardVariant> mVariants = new ArrayList<>();

    public Leaderboard(String leaderboardId, String displayName, int scoreOrder) {
        mLeaderboardId = leaderboardId;
        mDisplayName = displayName;
        mScoreOrder = scoreOrder;
    }

    public String getLeaderboardId() {
        return mLeaderboardId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getScoreOrder() {
        return mScoreOrder;
    }

    public ArrayList<LeaderboardVariant> getVariants() {
        return mVariants;
    }

    /** A player's score; it is kept only when it beats their best. */
    public void submit(Player player, long score) {
        LeaderboardScore best = mBest.get(player.getPlayerId());
        if (best == null || better(score, best.getRawScore())) {
            mBest.put(player.getPlayerId(), new LeaderboardScore(player, score, 0));
        }
    }

    private boolean better(long a, long b) {
        return mScoreOrder == SCORE_ORDER_LARGER_IS_BETTER ? a > b : a < b;
    }

    /** The best scores, best first, with their ranks. */
    List<LeaderboardScore> ranked() {
        List<LeaderboardScore> sorted = new ArrayList<>(mBest.values());
        sorted.sort((a, b) -> better(a.getRawScore(), b.getRawScore()) ? -1 : better(b.getRawScore(), a.getRawScore()) ? 1 : 0);
        List<LeaderboardScore> ranked = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            ranked.add(new LeaderboardScore(sorted.get(i).getScoreHolder(), sorted.get(i).getRawScore(), i + 1));
        }
        return ranked;
    }

    /** This leaderboard as loaded for one time span and collection. */
    Leaderboard view(int timeSpan, int collection) {
        // A loaded leaderboard here lists only the one variant asked for, while Play services
        // lists all of the leaderboard's variants.
        Leaderboard view = new Leaderboard(mLeaderboardId, mDisplayName, mScoreOrder);
        view.mVariants.add(new LeaderboardVariant(timeSpan, collection));
        return view;
    }
}
