/*
 * Stand-in for Amazon GameCircle's LeaderboardsClient (GameCircle has no served package): the leaderboards held in GameCircleServer.leaderboards
 * (every score counts for every filter; a higher score is better), and the leaderboards overlay
 * (an activity).
 */
package com.amazon.ags.api.leaderboards;

import android.app.Activity;
import android.content.Intent;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.GameCircleServer;
import com.amazon.ags.constants.LeaderboardFilter;

import java.util.ArrayList;
import java.util.List;

public class LeaderboardsClient {
    public static final String ACTION_SHOW_LEADERBOARDS = "com.amazon.ags.SHOW_LEADERBOARDS";

    private final Activity mActivity;

    /**
     * GameCircle hands out this client from its AmazonGamesClient rather than through a public
     * constructor.
     */
    public LeaderboardsClient(Activity activity) {
        mActivity = activity;
    }

    /** The player's score is kept when it beats their best. */
    public AGResponseHandle<SubmitScoreResponse> submitScore(String leaderboardId, long score) {
        // submitScore takes no userData argument, unlike GameCircle's.
        List<Score> scores = GameCircleServer.leaderboards.get(leaderboardId);
        if (scores == null) {
            return new AGResponseHandle<>(new SubmitScoreResponse(ErrorCode.DATA_VALIDATION_ERROR));
        }
        Score best = mine(scores);
        if (best == null || score > best.getScoreValue()) {
            scores.remove(best);
            scores.add(new Score(GameCircleServer.player, score));
        }
        return new AGResponseHandle<>(new SubmitScoreResponse(null));
    }

    public AGResponseHandle<GetScoresResponse> getScores(String leaderboardId, LeaderboardFilter filter) {
        List<Score> scores = GameCircleServer.leaderboards.get(leaderboardId);
        if (scores == null || filter == null) {
            return new AGResponseHandle<>(new GetScoresResponse(ErrorCode.DATA_VALIDATION_ERROR, null));
        }
        return new AGResponseHandle<>(new GetScoresResponse(null, ranked(scores)));
    }

    /** The signed-in player's score and rank; both -1 when they have no score. */
    public AGResponseHandle<GetPlayerScoreResponse> getLocalPlayerScore(String leaderboardId, LeaderboardFilter filter) {
        List<Score> scores = GameCircleServer.leaderboards.get(leaderboardId);
        if (scores == null || filter == null) {
            return new AGResponseHandle<>(new GetPlayerScoreResponse(ErrorCode.DATA_VALIDATION_ERROR, -1, -1));
        }
        Score mine = mine(ranked(scores));
        return new AGResponseHandle<>(mine == null ? new GetPlayerScoreResponse(null, -1, -1)
                : new GetPlayerScoreResponse(null, mine.getScoreValue(), mine.getRank()));
    }

    public void showLeaderboardsOverlay() {
        mActivity.startActivity(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    private static Score mine(List<Score> scores) {
        for (Score score : scores) {
            if (score.getPlayer().getPlayerId().equals(GameCircleServer.player.getPlayerId())) {
                return score;
            }
        }
        return null;
    }

    private static List<Score> ranked(List<Score> scores) {
        List<Score> sorted = new ArrayList<>(scores);
        sorted.sort((a, b) -> Long.compare(b.getScoreValue(), a.getScoreValue()));
        List<Score> ranked = new ArrayList<>();
        for (int i = 0; i < sorted.size(); i++) {
            ranked.add(new Score(sorted.get(i).getPlayer(), sorted.get(i).getScoreValue(), i + 1));
        }
        return ranked;
    }
}
