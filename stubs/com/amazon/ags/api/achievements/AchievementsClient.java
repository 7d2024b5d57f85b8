/*
 * Stand-in for Amazon GameCircle's AchievementsClient (GameCircle has no served package): the signed-in player's achievements held in
 * GameCircleServer.achievements, and the achievements overlay (an activity).
 */
package com.amazon.ags.api.achievements;

import android.app.Activity;
import android.content.Intent;

import com.amazon.ags.api.AGResponseHandle;
import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.api.GameCircleServer;

public class AchievementsClient {
    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.amazon.ags.SHOW_ACHIEVEMENTS";

    private final Activity mActivity;

    /**
     * GameCircle hands out this client from its AmazonGamesClient rather than through a public
     * constructor.
     */
    public AchievementsClient(Activity activity) {
        mActivity = activity;
    }

    /**
     * userData is ignored here, unlike GameCircle, whose responses hand it back.
     */
    public AGResponseHandle<UpdateProgressResponse> updateProgress(String achievementId, float percentComplete, Object... userData) {
        Achievement achievement = GameCircleServer.achievements.get(achievementId);
        if (achievement != null) {
            achievement.updateProgress(percentComplete);
        }
        return new AGResponseHandle<>(new UpdateProgressResponse(achievement == null ? ErrorCode.DATA_VALIDATION_ERROR : null));
    }

    public AGResponseHandle<GetAchievementResponse> getAchievement(String achievementId) {
        Achievement achievement = GameCircleServer.achievements.get(achievementId);
        return new AGResponseHandle<>(achievement == null ? new GetAchievementResponse(ErrorCode.DATA_VALIDATION_ERROR, null)
                : new GetAchievementResponse(null, achievement.copy()));
    }

    public void showAchievementsOverlay() {
        mActivity.startActivity(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }
}
