/*
 * Immutable pair holding an achievement id and the progress percentage to apply to it later.
 */
package com.nordanix.plugins.asocial.playgameservices;

class AchievementPendingUpdate {
    public final String achievementId;
    public final float progressPercent;

    public AchievementPendingUpdate(String achievementId, float progressPercent) {
        this.achievementId = achievementId;
        this.progressPercent = progressPercent;
    }
}
