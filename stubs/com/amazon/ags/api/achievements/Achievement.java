/*
 * Stand-in for Amazon GameCircle's Achievement (GameCircle has no served package): one achievement as the signed-in player has it;
 * progress in percent, unlocked at 100, and a hidden one shows once it has progress.
 */
package com.amazon.ags.api.achievements;

public class Achievement {
    private final String mTitle;
    private float mProgress;
    private boolean mHidden;

    public Achievement(String title, boolean hidden) {
        mTitle = title;
        mHidden = hidden;
    }

    void updateProgress(float percentComplete) {
        mProgress = Math.max(mProgress, Math.min(100f, percentComplete));
        mHidden &= mProgress == 0;
    }

    Achievement copy() {
        Achievement copy = new Achievement(mTitle, mHidden);
        copy.mProgress = mProgress;
        return copy;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getProgress() {
        return mProgress;
    }

    public boolean isHidden() {
        return mHidden;
    }

    public boolean isUnlocked() {
        return mProgress >= 100f;
    }
}
