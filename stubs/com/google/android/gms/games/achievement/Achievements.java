/*
 * Stand-in for Google Play services' Achievements: loads, unlocks and sets the steps of the
 * signed-in player's achievements held in PlayServices.achievements.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PlayServices;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class Achievements {
    public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

    public static class LoadAchievementsResult implements Result {
        private final AchievementBuffer mAchievements;

        LoadAchievementsResult(AchievementBuffer achievements) {
            mAchievements = achievements;
        }

        @Override
        public Status getStatus() {
            return new Status(GamesStatusCodes.STATUS_OK);
        }

        public AchievementBuffer getAchievements() {
            return mAchievements;
        }
    }

    /**
     * forceReload is ignored and the status is always STATUS_OK, where Play services can fail to
     * load.
     */
    public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
        PlayServices.me(client, Games.API);
        List<Achievement> loaded = new ArrayList<>();
        for (Achievement achievement : PlayServices.achievements.values()) {
            loaded.add(achievement.copy());
        }
        return new PendingResult<>(new LoadAchievementsResult(new AchievementBuffer(loaded)));
    }

    public void unlock(GoogleApiClient client, String id) {
        PlayServices.me(client, Games.API);
        Achievement achievement = PlayServices.achievements.get(id);
        if (achievement != null) {
            achievement.mState = Achievement.STATE_UNLOCKED;
            achievement.mCurrentSteps = achievement.getTotalSteps();
        }
    }

    /** Steps only grow, up to the total, which unlocks the achievement. */
    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        PlayServices.me(client, Games.API);
        Achievement achievement = PlayServices.achievements.get(id);
        if (achievement != null && achievement.getType() == Achievement.TYPE_INCREMENTAL) {
            achievement.mCurrentSteps = Math.max(achievement.mCurrentSteps, Math.min(numSteps, achievement.getTotalSteps()));
            if (achievement.mCurrentSteps == achievement.getTotalSteps()) {
                achievement.mState = Achievement.STATE_UNLOCKED;
            }
        }
    }

    public Intent getAchievementsIntent(GoogleApiClient client) {
        PlayServices.me(client, Games.API);
        return new Intent(ACTION_VIEW_ACHIEVEMENTS);
    }
}
