/*
 * Stand-in for Google Play services' Leaderboards: submits and loads scores of the leaderboards
 * held in PlayServices.leaderboards (every score counts for every time span and collection).
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;

import java.util.List;

public class Leaderboards {
    public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    public static class LoadScoresResult implements Result {
        private final int mStatusCode;
        private final Leaderboard mLeaderboard;
        private final LeaderboardScoreBuffer mScores;

        LoadScoresResult(int statusCode, Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            mStatusCode = statusCode;
            mLeaderboard = leaderboard;
            mScores = scores;
        }

        @Override
        public Status getStatus() {
            return new Status(mStatusCode);
        }

        public Leaderboard getLeaderboard() {
            return mLeaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return mScores;
        }
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        Player me = PlayServices.me(client, Games.API);
        Leaderboard leaderboard = PlayServices.leaderboards.get(leaderboardId);
        if (leaderboard != null) {
            leaderboard.submit(me, score);
        }
    }

    /**
     * span, collection and forceReload neither filter nor refresh here, so every stored best score
     * is ranked, while Play services keeps separate daily, weekly and social results.
     */
    public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return load(client, leaderboardId, span, leaderboardCollection, maxResults, false);
    }

    public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return load(client, leaderboardId, span, leaderboardCollection, maxResults, true);
    }

    private PendingResult<LoadScoresResult> load(GoogleApiClient client, String leaderboardId, int span, int collection, int max, boolean aroundMe) {
        Player me = PlayServices.me(client, Games.API);
        Leaderboard leaderboard = PlayServices.leaderboards.get(leaderboardId);
        if (leaderboard == null) {
            return new PendingResult<>(new LoadScoresResult(GamesStatusCodes.STATUS_INTERNAL_ERROR, null, null));
        }
        List<LeaderboardScore> ranked = leaderboard.ranked();
        int start = 0;
        for (int i = 0; aroundMe && i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(me.getPlayerId())) {
                start = Math.max(0, Math.min(i - max / 2, ranked.size() - max));
            }
        }
        List<LeaderboardScore> loaded = ranked.subList(start, Math.min(ranked.size(), start + max));
        return new PendingResult<>(new LoadScoresResult(GamesStatusCodes.STATUS_OK, leaderboard.view(span, collection), new LeaderboardScoreBuffer(loaded)));
    }

    public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
        PlayServices.me(client, Games.API);
        return new Intent(ACTION_VIEW_LEADERBOARDS);
    }
}
