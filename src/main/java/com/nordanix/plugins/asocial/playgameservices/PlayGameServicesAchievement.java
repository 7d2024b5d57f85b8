/*
 * Wraps one Play Games achievement as an Achievement measured in percent. The constructor captures
 * the steps and maps a standard achievement onto 0 or 100 out of 100. updateProgress turns a
 * requested percentage back into steps, sends it through Games.Achievements, and updates the
 * cached count only once a call is made.
 */
package com.nordanix.plugins.asocial.playgameservices;

import com.nordanix.plugins.asocial.Achievement;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class PlayGameServicesAchievement implements Achievement {
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final GoogleApiClient mClient;
    private final String mAchievementId;
    private final boolean mIncremental;
    private final int mTotalSteps;

    private int mCurrentSteps;

    public PlayGameServicesAchievement(GoogleApiClient client, com.google.android.gms.games.achievement.Achievement achievement) {
        mClient = client;
        mAchievementId = achievement.getAchievementId();
        mIncremental = achievement.getType() == com.google.android.gms.games.achievement.Achievement.TYPE_INCREMENTAL;
        if (mIncremental) {
            mCurrentSteps = achievement.getCurrentSteps();
            mTotalSteps = achievement.getTotalSteps();
        } else {
            // Standard achievements count as 100 steps, so locked reads as 0% and unlocked reads
            // as 100%.
            mTotalSteps = 100;
            mCurrentSteps = (achievement.getState() == com.google.android.gms.games.achievement.Achievement.STATE_UNLOCKED) ? 100 : 0;
        }
    }

    @Override
    public float getProgress() {
        float percents;
        if (mTotalSteps > 0) {
            // The product is an integer and is then divided as a float, so 3 of 12 steps gives 300
            // / 12.0 = 25.0.
            percents = 100 * mCurrentSteps / (float) mTotalSteps;
        } else {
            // non-incremental achievements always have mTotalSteps == 100,
            // so this is an incremental achievement with total steps = 0; any step means complete
            percents = mCurrentSteps > 0 ? 100 : 0;
        }
        return percents;
    }

    @Override
    public boolean isIncremental() {
        return mIncremental;
    }

    @Override
    public void updateProgress(float progressPercent) {
        // Rounds the percentage to whole steps: 12 total steps at 40% gives 4.8, which rounds to
        // 5.
        int updatedSteps = Math.round(mTotalSteps * progressPercent / 100);
        // Asking for the step count already cached does nothing, not even logging.
        if (updatedSteps != mCurrentSteps) {
            if (isIncremental()) {
                mLog.info("Update incremental achievement '{}' with progress {}% -> {}% ({} -> {}/{})", mAchievementId, getProgress(), progressPercent, mCurrentSteps, updatedSteps, mTotalSteps);
                // Zero or a negative count is only logged. Nothing is sent, and the cache keeps
                // its old value.
                if (updatedSteps > 0) {
                    Games.Achievements.setSteps(mClient, mAchievementId, updatedSteps);
                    mCurrentSteps = updatedSteps;
                }
            } else {
                // A standard achievement unlocks only at the full 100: 99.6% rounds to 100 and
                // unlocks, while 99.4% rounds to 99 and is only warned about.
                if (updatedSteps >= mTotalSteps) {
                    mLog.info("Unlock achievement '{}'", mAchievementId);
                    Games.Achievements.unlock(mClient, mAchievementId);
                    mCurrentSteps = updatedSteps;
                } else if (updatedSteps <= 0) {
                    // can't reset
                    mLog.warn("Trying to reset achievement '{}'", mAchievementId);
                } else {
                    // can't update
                    mLog.warn("Trying to unlock achievement '{}' incrementally with progress {}%", mAchievementId, progressPercent);
                }
            }
        }
    }
}
