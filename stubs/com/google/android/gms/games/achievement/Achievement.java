/*
 * Stand-in for Google Play services' Achievement: one achievement as the signed-in player has it.
 */
package com.google.android.gms.games.achievement;

public class Achievement {
    public static final int TYPE_STANDARD = 0;
    public static final int TYPE_INCREMENTAL = 1;
    public static final int STATE_UNLOCKED = 0;
    public static final int STATE_REVEALED = 1;

    private final String mAchievementId;
    private final int mType;
    private final int mTotalSteps;
    int mCurrentSteps;
    /**
     * Every achievement starts revealed; Play services also has STATE_HIDDEN, which is absent
     * here.
     */
    int mState = STATE_REVEALED;

    /** An incremental achievement has totalSteps steps; a standard one has none. */
    public Achievement(String achievementId, int type, int totalSteps) {
        mAchievementId = achievementId;
        mType = type;
        mTotalSteps = totalSteps;
    }

    Achievement copy() {
        Achievement copy = new Achievement(mAchievementId, mType, mTotalSteps);
        copy.mCurrentSteps = mCurrentSteps;
        copy.mState = mState;
        return copy;
    }

    public String getAchievementId() {
        return mAchievementId;
    }

    public int getType() {
        return mType;
    }

    public int getCurrentSteps() {
        return mCurrentSteps;
    }

    public int getTotalSteps() {
        return mTotalSteps;
    }

    public int getState() {
        return mState;
    }
}
